/*
 * Connects a Flutter method channel to native location tracking by dispatching each Dart call by
 * method name. The calls can start, stop or restart LocationService, read or set the stored
 * enabled flag, or ask for location permissions. Starting checks GPS, then fine location, then
 * background location on Android Q and later, and any missing step requests the permission and
 * replies false instead of waiting. Permission answers come back through
 * onRequestPermissionsResult, which asks for background location once fine location is granted.
 * PreferencesStore holds the enabled flag and the start arguments for all handlers, while whether
 * the service runs is read from ActivityManager.
 */
package com.gardevo.anubisroute

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.gardevo.anubisroute.service.LocationService

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import app.prefs.PreferencesStore

import gps.GpsStatusChecker

class MainActivity : FlutterActivity() {

    private val tag = "MainActivity"
    /**
     * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
     * this handler.
     */
    private val channelName = "hunter.hmcheckpoint/native"
    /**
     * Both startTracking and stopTracking overwrite this field, and stopTracking builds a fresh
     * intent instead of reusing the one that started the service.
     */
    private var serviceIntent: Intent? = null
    private val gpsStatusChecker = GpsStatusChecker()

    /**
     * Creation waits until first use, which comes after the Activity has its base context.
     */
    private val prefs by lazy { PreferencesStore(this) }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
            super.configureFlutterEngine(flutterEngine)
            // The channel is bound to this engine's messenger, so it lives only as long as the
            // engine configured here.
            val mChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            // A branch only answers Dart if it calls result, and every branch shown calls success
            // once, except "setear" when "valor" is null.
            mChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "iniciar" -> {
                        Log.d(tag, "CALL INICIAR")
                        // The checks run in a fixed order: GPS on, then fine location, then
                        // background location on Android Q and later.
                        if(gpsStatusChecker.isGpsEnabled(this)){
                            if(gpsStatusChecker.hasLocationPermission(this)){
                               // From Android Q on, tracking starts only once background location
                               // is granted; otherwise the permission is requested and the reply
                               // is false.
                               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                   if(gpsStatusChecker.hasBackgroundLocationPermission(this)){
                                       // startTracking returns false when the service is already
                                       // listed as running, so a repeated "iniciar" answers false
                                       // and starts nothing new.
                                       result.success(startTracking(call))
                                   } else {
                                       Log.d(tag, "Se necesita permisos en segundo plano")
                                       // This only starts the request, and the grant arrives later
                                       // in onRequestPermissionsResult, so Dart must call
                                       // "iniciar" again once it is granted.
                                       ensureBackgroundPermission()
                                       result.success(false)
                                   }
                               } else {
                                   // No background permission exists before Android Q
                                   result.success(startTracking(call))
                               }
                            } else {
                                // The permission is requested and the reply is false, as nothing
                                // is started.
                                Log.d(tag, "No ha otorgado permisos")
                                checkLocationPermission()
                                result.success(false)
                            }
                        } else {
                            // With GPS off, "iniciar" takes no action and replies false.
                            Log.d(tag, "GPS Inactivo")
                            result.success(false)
                        }
                    }
                    "detener" -> {
                        result.success(stopTracking())
                    }
                    "permisos" -> {
                        checkLocationPermission()
                        result.success(null)
                    }
                    "estadoServicio" -> {
                        // The reply is the stored flag only, and isServiceRunning is not consulted
                        // here.
                        result.success(prefs.isLocationServiceEnabled)
                    }
                    "setear" -> {
                        // "valor" must arrive as a Boolean, and a null value skips the update.
                        val flag: Boolean? = call.argument("valor")
                        if (flag != null) {
                            prefs.isLocationServiceEnabled = flag
                            // The reply reads the value back from prefs after the write.
                            result.success(prefs.isLocationServiceEnabled)
                        }
                    }
                    "pausar" -> {
                        // DoNothing
                        result.success(null)
                    }
                    "reanudar" -> {
                        // DoNothing
                        result.success(null)
                    }
                    "reiniciar" -> {
                        // The reply is whether the new start took place.
                        stopTracking()
                        // The result of stopTracking is ignored, so the start goes ahead whether
                        // or not a service had been running.
                        result.success(startTracking(call))
                    }
                }
            }
    }

    private fun stopTracking(): Boolean {
        // The flag is cleared only when the service is found running, and when it is not the
        // stored flag stays as it was.
        return if(isServiceRunning(LocationService::class.java)) {
            serviceIntent = Intent(this, LocationService::class.java)
            stopService(serviceIntent)
            prefs.isLocationServiceEnabled = false
            true
        } else {
            Log.d(tag, "Servicio no ha sido iniciado")
            false
        }
    }

    private fun startTracking(call: MethodCall): Boolean {
        // Because of this guard a second start while the service runs leaves its id, frequency and
        // country unchanged.
        if(!isServiceRunning(LocationService::class.java)){
            prefs.isLocationServiceEnabled = true
            val id = call.argument<String>("id")
            val frecuencia = call.argument<Int>("frecuencia")
            val country = call.argument<String>("pais")
            prefs.setId(id)
            // "frecuencia" must be present, because the !! throws NullPointerException when the
            // argument is absent.
            prefs.setFrequency(frecuencia!!)
            prefs.setCountry(country)
            // The same three values go both into prefs and into the intent extras.
            serviceIntent = Intent(this, LocationService::class.java)
            serviceIntent?.putExtra("id", id)
            serviceIntent?.putExtra("frecuencia", frecuencia)
            serviceIntent?.putExtra("pais", country)
            // From Android O on, a service started from the background must use
            // startForegroundService and then call startForeground soon after.
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
                startService(serviceIntent)
                Log.d(tag, "Background")
            } else {
                startForegroundService(serviceIntent)
                Log.d(tag, "Foreground")
            }
            return true
        }
        Log.d(tag, "Servicio ya fue iniciado")
        return false
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE lists every running service, and a match is found by comparing fully
        // qualified class names.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) return true
        }
        return false
    }


    /**
     * The request codes come from requestFineLocationPermission and requestBackgroundPermission,
     * and any other code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {

        when (requestCode) {
            // grantResults can be empty when the request is cancelled, so the size check comes
            // before reading the first entry.
            REQUEST_FINE_LOCATION_PERMISSION -> if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // This chains the background request after fine location has been granted.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        ensureBackgroundPermission()
                    }
                }
            } else {
                Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                // After a denial, a false rationale means the dialog will not be shown again, so
                // only the app settings screen can grant the permission.
                if (!showRationale) { // go to app settings
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    )
                    startActivity(intent)
                }
            }
            REQUEST_BACKGROUND_LOCATION_PERMISSION -> if (grantResults.size > 0 && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
            ) {
                // The toast is shown only if fine location is also still granted.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                        this, "Granted Background Location Permission",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show()
            }
            else -> {
            }
        }
    }


    /* Aquí se administra los permisos para tracking según la versión de Android> */
    private fun ensureBackgroundPermission(){
        // This asks only when background location is not yet granted, so a repeat call does
        // nothing.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestBackgroundPermission()
        }
    }

    /**
     * There are three outcomes: explain and then request fine location, request it directly, or go
     * on to the background check once fine location is held.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // Fine location is requested only when the user taps OK, so dismissing the dialog
                // requests nothing.
                AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton(
                        "OK"
                    ) { _, _ ->
                        requestFineLocationPermission()
                    }
                    .create()
                    .show()
            } else {
                requestFineLocationPermission()
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // ensureBackgroundPermission checks the same permission again before it asks.
                    ensureBackgroundPermission()
                } else {
                    Log.d(tag, "PERMISO SEGUNDO PLANO YA ACTIVO")
                }
            } else {
                Log.d(tag, "API <= 29 PERMISO CONCEDIDO")
            }
        }
    }

    private fun requestBackgroundPermission(){
        // Below Android Q there is no background permission, so fine location is requested under
        // its own code and the answer lands in the fine-location branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_BACKGROUND_LOCATION_PERMISSION)
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_FINE_LOCATION_PERMISSION)
        }
    }

    private fun requestFineLocationPermission(){
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_FINE_LOCATION_PERMISSION)
    }



    companion object{
        /**
         * The two codes must differ so that onRequestPermissionsResult can tell the two requests
         * apart.
         */
        const val REQUEST_FINE_LOCATION_PERMISSION = 99
        const val REQUEST_BACKGROUND_LOCATION_PERMISSION = 66
    }

}
