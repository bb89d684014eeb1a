// Stand-in for Google Play services' fused location (a device service that is not here), as far as
// LocationService calls it: its fixes come from Android's LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The GPS provider's fix, or null when it has none. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        Task.of { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }

    /** The newest fix that any enabled provider knows, or null. */
    val lastLocation: Task<Location?>
        get() = Task.of {
            locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }

    /** Hands each new GPS fix to [callback] on [looper] (the main one when null); asked again, the new request replaces its last. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        // Only the GPS provider is asked, whatever the priority; Play services fuses every source
        // it has.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            android.location.LocationRequest.Builder(request.intervalMillis)
                .setMinUpdateIntervalMillis(request.fastestIntervalMillis)
                .setQuality(request.priority)
                .build(),
            { command -> android.os.Handler(looper ?: Looper.getMainLooper()).post(command) },
            listeners.getOrPut(callback) { LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) } }
        )
    }

    /** Ends the updates that [callback] gets. */
    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}

class LocationRequest private constructor() {
    internal var intervalMillis = 0L
    internal var fastestIntervalMillis = 0L
    internal var priority = 102 // balanced power, the default

    /**
     * A negative interval is stored unchecked here; the Play services class throws
     * IllegalArgumentException.
     */
    fun setInterval(millis: Long): LocationRequest = apply { intervalMillis = millis }

    fun setFastestInterval(millis: Long): LocationRequest = apply { fastestIntervalMillis = millis }

    fun setPriority(priority: Int): LocationRequest = apply { this.priority = priority }

    companion object {
        // The same number as android.location.LocationRequest.QUALITY_HIGH_ACCURACY.
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location?>)
