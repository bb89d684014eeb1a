/*
 * Drives the app end to end under Robolectric. run() starts two local gateways, sets the phone's
 * state and launches MainActivity. It then hands each semicolon-separated step to phoneStep, which
 * changes GPS, network, fix or time or presses the notification's stop action. Any step phoneStep
 * rejects goes to call, which sends a channel method and plays Android's part in dialogs,
 * permission requests and service starts. The fields gps, network, frecuencia and service carry
 * state from one step to the next. After every step, settle runs the looper until the database
 * stops changing.
 */
package com.gardevo.anubisroute

import android.app.NotificationManager
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.gardevo.anubisroute.service.LocationService
import com.google.gson.Gson

import gateway.GatewayServer

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start command: Android launches MainActivity under Robolectric, the Dart side sends
 * the calls of -Dsteps on the channel, and Android's part is played as -Danswer, -Drationale,
 * -Dgps, -Dnetwork and -Dfix say. Steps that are no channel call are the phone's:
 * "gps on|off", "network up|down", "fix LAT LON [ALT SPEED BEARING]", "wait [SECONDS]" (time passes,
 * by default the running frecuencia) and "stop" (the notification's "Detener" is pressed).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()
    private var gps = System.getProperty("gps", "on") == "on"
    private var network = System.getProperty("network", "up") == "up"
    private val grant = System.getProperty("answer", "grant") == "grant"
    /**
     * Seconds a bare "wait" advances. It starts at 30 and takes the frecuencia argument of any
     * channel call that has one, so after "iniciar ... frecuencia=5" a "wait" moves the clock 5 s.
     */
    private var frecuencia = 30L
    /**
     * The service started from the app's request; endStopped clears it, and "stop" needs it to
     * reach the notification's action.
     */
    private var service: ServiceController<LocationService>? = null
    /**
     * Number of shown toasts already printed, so each toast is printed once.
     */
    private var toastsShown = 0

    @Test
    fun run() {
        val ecuador = GatewayServer("EC")
        val peru = GatewayServer("PE")
        System.setProperty("gateway.ec", ecuador.baseUrl)
        System.setProperty("gateway.pe", peru.baseUrl)
        println("Gateways on this machine: EC ${ecuador.baseUrl}, PE ${peru.baseUrl}; battery 76%, 4012 mV")
        Host.phone(gps, network)
        // The initial fix goes through the same "fix" parsing; -Dfix=none skips it and leaves the
        // phone without a location.
        System.getProperty("fix", "-0.180653 -78.467834 2850 8.5 90").takeIf { it != "none" }?.let { phoneStep("fix $it") }
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(
            android.Manifest.permission.ACCESS_FINE_LOCATION, System.getProperty("rationale", "false").toBoolean())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started; channel hunter.hmcheckpoint/native ready")
        settle()
        val steps = System.getProperty("steps",
            "permisos; network down; iniciar id=U1 frecuencia=5 pais=EC; estadoServicio; network up; wait; setear valor=false; estadoServicio; detener")
        for (step in steps.split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n> $step")
            // A step is tried as a phone step first; only words phoneStep rejects, such as
            // "iniciar", go on the channel.
            if (!phoneStep(step)) call(activity, step)
            settle()
            println("  database: " + Host.records().map { Gson().toJson(it) }.ifEmpty { "empty" })
        }
        println("\npreferences prefs_hmcheckpoint: " + app.getSharedPreferences("prefs_hmcheckpoint", 0).all)
        println("EC gateway kept ${ecuador.reports.size} report(s), PE gateway ${peru.reports.size}")
        ecuador.stop()
        peru.stop()
    }

    private fun call(activity: MainActivity, step: String) {
        val words = step.split(Regex("\\s+"))
        // Every word after the method must contain "=", or the destructuring throws. A value
        // becomes an Int if it parses, then a strict Boolean, else it stays a String:
        // "frecuencia=5" gives 5, "valor=false" gives false, "id=U1" gives "U1".
        val arguments = words.drop(1).associate { word ->
            val (key, value) = word.split("=", limit = 2)
            key to (value.toIntOrNull() ?: value.toBooleanStrictOrNull() ?: value)
        }
        val replies = Host.call(activity, words[0], arguments)
        // Answering one request can raise another (granting fine location leads to a background
        // request). So dialogs are confirmed and requests answered until Host.answerPermissions
        // finds none pending.
        while (true) {
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("  dialog: ${shadowOf(dialog).title}: ${shadowOf(dialog).message} [OK pressed]")
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            }
            val asked = Host.answerPermissions(activity, grant) ?: break
            println("  Android asks for ${asked.joinToString()}: ${if (grant) "granted" else "denied"}")
            showToasts()
        }
        println("  reply: " + if (replies.isEmpty()) "none" else replies.joinToString())
        shadowOf(activity).nextStartedActivity?.let { println("  page opened: ${it.action} ${it.dataString}") }
        arguments["frecuencia"]?.let { frecuencia = (it as Int).toLong() }
        // Checked after every call, since a call such as "detener" may have stopped the running
        // service.
        endStopped()
        // When the call made the app ask for the service, that intent is built into a running
        // service here, replacing any earlier controller.
        Host.startRequestedService()?.let { started ->
            service = started
            println("  service started: ${started.intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } }}")
            shadowOf(started.get()).lastForegroundNotification?.let {
                println("  notification: ${it.extras.getString(NotificationCompat.EXTRA_TITLE)} / " +
                    "${it.extras.getString(NotificationCompat.EXTRA_TEXT)} [${it.actions.joinToString { a -> a.title }}]")
            }
        }
    }

    private fun phoneStep(step: String): Boolean {
        val words = step.split(Regex("\\s+"))
        when (words[0]) {
            "gps" -> gps = words[1] == "on"
            "network" -> network = words[1] == "up"
            "fix" -> {
                // Three zeros are appended so n always has at least five values: "fix -0.18
                // -78.47" gives [-0.18, -78.47, 0.0, 0.0, 0.0]. Latitude and longitude are
                // required.
                val n = words.drop(1).map { it.toDouble() } + listOf(0.0, 0.0, 0.0)
                Host.fix(n[0], n[1], n[2], n[3].toFloat(), n[4].toFloat())
                println("  GPS fix: ${n.take(5)}")
                return true
            }
            "wait" -> {
                val seconds = words.getOrNull(1)?.toLong() ?: frecuencia
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
                println("  $seconds s later")
                return true
            }
            "stop" -> {
                // Delivers the first notification action's saved intent to the running service as
                // a new start command.
                val running = service ?: return true.also { println("  no notification") }
                running.withIntent(shadowOf(shadowOf(running.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent)
                    .startCommand(0, 2)
                println("  \"Detener\" pressed")
                endStopped()
                return true
            }
            else -> return false
        }
        // Only the gps and network branches reach this line; both flags are pushed to the phone
        // together.
        Host.phone(gps, network)
        println("  GPS ${if (gps) "on" else "off"}, network ${if (network) "up" else "down"}")
        return true
    }

    private fun endStopped() {
        val running = service ?: return
        if (Host.endStoppedService(running)) {
            service = null
            println("  service stopped; notifications left: " +
                shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        }
    }

    /** Lets the readings' background sends finish: the database stays still for half a second. */
    private fun settle() {
        // Counts consecutive passes with an unchanged list of record tags. The first pass always
        // differs from null, so at least six passes run.
        var last: Any? = null
        var still = 0
        while (still < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = Host.records().map { it.tag }
            if (now == last) still++ else still = 0
            last = now
            Thread.sleep(100)
        }
        showToasts()
    }

    private fun showToasts() {
        val toasts = shadowOf(app).shownToasts
        // Skips toasts printed earlier and reads each toast's text from its shadow's field by
        // reflection.
        toasts.drop(toastsShown).forEach { toast: Toast -> println("  toast: " + ReflectionHelpers.getField<Any>(shadowOf(toast), "text")) }
        toastsShown = toasts.size
    }
}
