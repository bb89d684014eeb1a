package com.gardevo.anubisroute

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper

import com.gardevo.anubisroute.database.Database
import com.gardevo.anubisroute.service.LocationService

import io.flutter.embedding.android.FlutterActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * What Android and Flutter's Dart side do around the app under Robolectric and that Robolectric
 * leaves to its caller; shared by the tests and the README's start example.
 */
object Host {
    /**
     * A getter, because this object outlives each test and Robolectric gives each test a new
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Sends [method] on the app's channel as the Dart side does; returns the replies, none when no result was sent. */
    fun call(activity: FlutterActivity, method: String, arguments: Map<String, Any?> = emptyMap()): List<Any?> {
        val replies = ArrayList<Any?>()
        // The callback may add zero or more replies; idling the main looper lets posted replies
        // arrive before returning.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("hunter.hmcheckpoint/native", method, arguments) { replies += it }
        shadowOf(Looper.getMainLooper()).idle()
        return replies
    }

    /** Answers the app's pending permission request as the user chose, the way Android does; the permissions asked, or null when none was asked. */
    fun answerPermissions(activity: Activity, grant: Boolean): Array<String>? {
        shadowOf(Looper.getMainLooper()).idle()
        // Only a started-for-result activity with the request-permissions action counts; other
        // started activities are left alone.
        val request = shadowOf(activity).peekNextStartedActivityForResult()?.intent
            ?.takeIf { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return null
        // Both queues are drained, so the request is not reported later as a page opened.
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granted on the application before the result arrives, so permission checks made in the
        // result handler already see them.
        if (grant) shadowOf(app).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every asked permission gets the same result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result }))
        return permissions
    }

    /** GPS provider on or off, network up or down, and the sticky battery broadcast that every phone has. */
    fun phone(gps: Boolean = true, network: Boolean = true, batteryLevel: Int = 76, millivolts: Int = 4012) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(network)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, batteryLevel)
        // The voltage comes from the sticky battery broadcast, which can be read without
        // registering a receiver; the level comes from the capacity property.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts))
    }

    /** A fix that [provider] reports. */
    fun fix(latitude: Double, longitude: Double, altitude: Double = 0.0, speed: Float = 0f, bearing: Float = 0f,
            provider: String = LocationManager.GPS_PROVIDER) {
        val location = Location(provider).apply {
            this.latitude = latitude; this.longitude = longitude; this.altitude = altitude
            this.speed = speed; this.bearing = bearing; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Starts the service that the app asked Android to start and lists it as running; null when none was asked for. */
    fun startRequestedService(): ServiceController<LocationService>? {
        val intent = shadowOf(app).nextStartedService ?: return null
        // The first start is start id 1; later start commands in the tests use 2.
        val controller = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        // The app reads the running state from ActivityManager's list, so it must be set here.
        listRunning(true)
        return controller
    }

    /** Ends [service] when the app stopped it or it stopped itself; true when it ended. */
    fun endStoppedService(service: ServiceController<LocationService>): Boolean {
        // Ends the service when either stopService was called on the application or the service
        // called stopSelf.
        if (shadowOf(app).nextStoppedService == null && !shadowOf(service.get()).isStoppedBySelf) return false
        service.destroy()
        listRunning(false)
        return true
    }

    fun listRunning(running: Boolean) {
        // The list is replaced with LocationService alone, or emptied.
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (running) listOf(info) else emptyList())
    }

    /** Android drops a service from ActivityManager's running list as soon as it is stopped. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class StoppingContext : ShadowContextImpl() {
        @Implementation
        override fun stopService(name: Intent): Boolean {
            // Emptied before delegating, so a check right after the stop already sees the service
            // not running.
            listRunning(false)
            return super.stopService(name)
        }
    }

    private val dao get() = Database.getDatabase(app).getLocationDao()

    /**
     * Runs on Dispatchers.IO because Room refuses main-thread queries by default.
     */
    fun records() = runBlocking(Dispatchers.IO) { dao.getAll() }

    fun clearRecords() = runBlocking(Dispatchers.IO) { dao.getAll().forEach { dao.delete(it) } }

    /** Waits up to ten seconds for [condition], running the main looper meanwhile. */
    fun await(condition: () -> Boolean): Boolean {
        // 500 tries 20 ms apart give about ten seconds, plus the time of each idle and check.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
