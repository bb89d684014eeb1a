/*
 * Runs LocationService against two local gateway servers and a simulated phone. Tracking is
 * started through MainActivity's "iniciar" call, exactly as the app does, and polls are driven by
 * advancing the main looper by frecuencia. Each test reads the result from the database records
 * and from the reports each gateway kept. Turning the network off keeps records stored, and
 * turning it on lets them be posted and deleted.
 */
package com.gardevo.anubisroute.service

import android.Manifest
import android.app.NotificationManager
import android.location.LocationManager
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.gardevo.anubisroute.Host
import com.gardevo.anubisroute.MainActivity
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer

import gateway.GatewayServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ecuador = GatewayServer("EC")
    private val peru = GatewayServer("PE")

    @Before
    fun phone() {
        System.setProperty("gateway.ec", ecuador.baseUrl)
        System.setProperty("gateway.pe", peru.baseUrl)
        Host.phone()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Every test starts from an empty table, so record counts begin at zero.
        Host.clearRecords()
    }

    @After
    fun stopGateways() {
        ecuador.stop()
        peru.stop()
    }

    /** Starts tracking the way the app does: "iniciar" on the channel, then the service that it asked for. */
    private fun start(pais: String = "EC"): ServiceController<LocationService> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(true), Host.call(activity, "iniciar", mapOf("id" to "U1", "frecuencia" to 5, "pais" to pais)))
        return Host.startRequestedService()!!
    }

    /**
     * Five seconds, matching the frecuencia of 5 that start sends.
     */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun startShowsTheNotificationAndReadsAtOnceThenEveryFrecuencia() {
        // With the network down nothing is posted, so each reading stays a record and can be
        // counted.
        Host.phone(network = false)
        Host.fix(-0.18, -78.47)
        val service = start()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("HMCheckPoint", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Seguimiento y Control", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("Detener", notification.actions.single().title)
        assertTrue(Host.await { Host.records().size == 1 })
        nextPoll()
        assertTrue(Host.await { Host.records().size == 2 })
        service.startCommand(0, 2) // a second start reads at once and leaves one loop polling
        nextPoll()
        assertTrue(Host.await { Host.records().size == 4 })
        Thread.sleep(300)
        // Start plus one poll gives 2 records; the second start and the next poll give 4. A pause
        // with no new record shows only one loop is left.
        assertEquals(4, Host.records().size)
    }

    @Test
    fun aReadingBecomesARecordInUtcWithSpeedInMph() {
        // The device zone is not UTC, yet fechaHora must fall between two UTC timestamps. The
        // yyyyMMdd HH:mm:ss form sorts as text in time order.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"))
        Host.phone(network = false, batteryLevel = 76, millivolts = 4012)
        Host.fix(-0.18, -78.47, altitude = 2850.0, speed = 10f, bearing = 123.7f)
        val utc = SimpleDateFormat("yyyyMMdd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val before = utc.format(Date())
        start()
        assertTrue(Host.await { Host.records().size == 1 })
        val record = Host.records().single()
        assertTrue(record.fechaHora in before..utc.format(Date()))
        // Speed 10 m/s becomes 22.369 mph; bearing 123.7 is stored as 123; voltage and level come
        // from the battery set by Host.phone.
        assertEquals(listOf("U1", 7, -0.18, -78.47, 9, 1, 10 * 2.2369362921, 123, 2850.0, 0.0, 4012.0, 76),
            listOf(record.id, record.evento, record.latitud, record.longitud, record.calidadGPS,
                record.estadoIgnicion, record.velocidad, record.rumbo, record.altitud, record.voltajeAlimentacionDispositivo,
                record.voltajeBateriaDispositivo, record.nivelBateriaDispositivo))
        // The last toast is the record as JSON.
        assertEquals(Gson().toJson(record.copy()), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordsArePostedOnceAndDeletedOnOkAndKeptWhileOffline() {
        Host.phone(network = false)
        Host.fix(-0.18, -78.47)
        start()
        repeat(3) { nextPoll() }
        // The start reading plus three polls gives four stored records, none posted.
        assertTrue(Host.await { Host.records().size == 4 })
        Thread.sleep(300) // the reading's send checks the network right after storing it
        assertEquals(0, ecuador.reports.size)
        Host.phone(network = true)
        nextPoll()
        nextPoll()
        assertTrue(Host.await { Host.records().isEmpty() })
        Thread.sleep(300)
        // After the network returns, the 4 stored records and the 2 new readings are all posted
        // once, giving 6 reports, and every record is deleted.
        assertEquals(6, ecuador.reports.size)
        assertEquals("U1", ecuador.reports[0]["Id"])
        assertEquals(0, peru.reports.size)
    }

    @Test
    fun paisPePostsToPeru() {
        Host.fix(-12.04, -77.04)
        start("PE")
        // With pais PE, the report goes only to the PE gateway and the record is then removed.
        assertTrue(Host.await { peru.reports.size == 1 && Host.records().isEmpty() })
        assertEquals(0, ecuador.reports.size)
    }

    @Test
    fun aReplyWithoutOkOrAnErrorKeepsTheRecord() {
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val posts = AtomicInteger()
        refusing.createContext("/") { exchange ->
            posts.incrementAndGet()
            exchange.sendResponseHeaders(200, 5)
            // The server answers with a body other than OK, so the record must remain.
            exchange.responseBody.use { it.write("\"NO\"\n".toByteArray()) }
        }
        refusing.start()
        System.setProperty("gateway.ec", "http://localhost:${refusing.address.port}/xservice/")
        Host.fix(-0.18, -78.47)
        start()
        assertTrue(Host.await { posts.get() == 1 })
        // The stopped server makes the next post fail, and that record also remains, giving two.
        refusing.stop(0)
        nextPoll()
        assertTrue(Host.await { Host.records().size == 2 })
        Thread.sleep(500)
        assertEquals(2, Host.records().size)
    }

    @Test
    fun withoutACurrentFixItAsksForUpdatesOnceAndUsesTheLastKnownLocation() {
        Host.phone(network = false)
        Host.fix(-2.19, -79.88, provider = LocationManager.PASSIVE_PROVIDER)
        val service = start()
        nextPoll()
        // With no GPS fix, the passive provider's last known location is used for both readings.
        assertTrue(Host.await { Host.records().map { it.latitud } == listOf(-2.19, -2.19) })
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val request = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single()
        // One GPS update request is made with a 5000 ms interval and a 2000 ms minimum interval.
        assertEquals("5000 2000 100", "${request.intervalMillis} ${request.minUpdateIntervalMillis} ${request.quality}")
        Host.fix(-2.20, -79.90)
        // A new GPS fix alone, without a poll, adds a third record.
        assertTrue(Host.await { Host.records().map { it.latitud } == listOf(-2.19, -2.19, -2.20) })
        service.destroy()
        // Destroying the service removes its update request.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun gpsSwitchedOffEndsThePolling() {
        Host.phone(network = false)
        Host.fix(-0.18, -78.47)
        start()
        // GPS is off when the next poll falls due, which ends polling; switching it back on and
        // two more polls add no record.
        Host.phone(gps = false, network = false)
        nextPoll()
        Host.phone(network = false)
        nextPoll()
        nextPoll()
        assertTrue(Host.await { Host.records().size == 1 })
        Thread.sleep(500)
        assertEquals(1, Host.records().size)
    }

    @Test
    fun stopActionEndsTheServiceAndItsPolls() {
        Host.phone(network = false)
        Host.fix(-0.18, -78.47)
        val service = start()
        val stop = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        // The notification's only action delivers a STOP intent to the service.
        assertEquals("STOP", stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(Host.endStoppedService(service))
        // Once stopped, no poll is left scheduled on the main looper, and only the start reading
        // was recorded.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle && shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO)
        assertTrue(Host.await { Host.records().size == 1 })
    }
}
