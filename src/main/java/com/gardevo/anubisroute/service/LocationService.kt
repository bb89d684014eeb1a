package com.gardevo.anubisroute.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import api.PositionApi

import app.location.Ubicacion
import app.payload.ReportRequest

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.gardevo.anubisroute.R
import com.gardevo.anubisroute.database.Database

import gps.GpsStatusChecker

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import dao.LocationDao

class LocationService: Service() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient // Cliente de ubicación fusionada
    private var handler = Handler(Looper.getMainLooper()) // Handler para controlar la ejecución en el hilo principal
    private val tag = "LocationService" // Tag para el log
    private val notificationId = 1661511237 // ID único para la notificación
    private val channelId = "LocationHMCheckPoint" // ID del canal de notificación
    private val channelName = "NotificationLocationService" // Nombre del canal de notificación
    private val channelImportance = NotificationManager.IMPORTANCE_MIN // Importancia del canal de notificación (mínima)
    private val stopAction = "STOP" // Acción para detener el servicio
    private val locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY // Prioridad de la ubicación (alta precisión)
    private var userId: String = "" // ID del usuario
    private var countryCode: String = "EC" // Código del país (para la URL base de la API)
    private var frequencySeconds: Long = 30 // Frecuencia de obtención de la ubicación (en segundos)
    private val dao: LocationDao by lazy { Database.getDatabase(this).getLocationDao() } // DAO para la base de datos local
    private var notificationBuilder = NotificationCompat.Builder(this) // Constructor de la notificación
    private var pollRunnable: Runnable? = null // Runnable para la ejecución periódica de la ubicación
    private val gpsStatusChecker = GpsStatusChecker()
    private val sendMutex = Mutex() // Un envío a la vez, para no reenviar los mismos registros
    // Callback de las actualizaciones continuas; pedirlas de nuevo reemplaza la solicitud anterior
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Every non-null location in a batch becomes its own record.
            for (location in locationResult.locations) {
                if (location != null) {
                    Log.d(tag,"No nula segundo ")
                    processLocation(location)
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    fun getBatteryVoltage(): Double {
        // The sticky battery broadcast is read by registering a null receiver; the extra defaults
        // to 0 when missing, and BatteryManager reports voltage in millivolts.
        val batteryStatus: Intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
        val voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)

        return voltage.toDouble()
    }
    fun getBatteryLevel(): Int {
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Returns the charge as a percentage from 0 to 100.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    // Enviar todos los registros de ubicación a la API
    private suspend fun sendAll(ubicacion: Ubicacion) {
        // Stored before the network check so the reading survives when offline and is sent on a
        // later call.
        dao.insert(ubicacion) // Guardar el registro en la base de datos local
        // Without a connection the call ends here, and every stored record waits for the next
        // reading.
        if(!isNetworkAvailable()){ return }

        // Each call resends every stored record, not just the new one, so a backlog drains as soon
        // as a connection returns.
        val records = dao.getAll() // Obtener todos los registros guardados
        records.forEach { record ->
            val report = ReportRequest(ubicacion = record) // Crear la solicitud de reporte
            Log.d(tag, Gson().toJson(report)) // Logear el JSON generado
            // The try is per record, so one failed send is logged and the loop goes on to the
            // rest.
            try {
                val apiClient = createApiClient() // Crear el cliente API
                val positionApi = apiClient.create(PositionApi::class.java) // Obtener la interfaz de la API
                val response = positionApi.sendReport("PositionReportPX", report) // Enviar el reporte
                Log.e("HMCheckPoint", "Enviado") // Logear el envío
                response.body()?.let {
                    Log.d(tag, it) // Logear la respuesta
                    // A record is deleted only when the body contains "OK"; any other body, an
                    // empty body or an exception leaves it stored for the next pass.
                    if (it.contains("OK")) { // Si la respuesta es OK, eliminar el registro local
                        Log.e("HMCheckPoint", "Enviado y borrado ID " + record.id)
                        dao.delete(record)
                    } else {
                        Log.e("HMCheckPoint", "Enviado y No borrado")
                    }
                } ?: run {
                    Log.d(tag, "RESPONSE VACIO")
                }
            } catch (e: Exception) {
                Log.d(tag, "EXCEPTION " + e.message)
            }
        }
    }

    // Enviar datos de ubicación utilizando corrutinas
    private fun sendLocationData(ubicacion: Ubicacion) {
        // A new IO scope is created for each reading; the mutex makes sends from nearby readings
        // take turns, so no stored record is sent twice.
        CoroutineScope(Dispatchers.IO).launch {
            sendMutex.withLock { sendAll(ubicacion) }
        }
    }

    // Manejar la ubicación obtenida
    private fun handleLocation(location: Location?) {
        if (location != null) {
            Log.d(tag,"No nula")
            processLocation(location)
        } else {
            Log.d(tag,"Nula")
            // With no current fix, this asks for continuous updates and also reads the last known
            // location, so one tick can produce several records.
            val locationRequest = LocationRequest.create()
            locationRequest.setInterval(TimeUnit.SECONDS.toMillis(5))
            locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(2))
            locationRequest.setPriority(locationPriority)

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
            fusedLocationClient.lastLocation.addOnSuccessListener { lastLocation ->
                onLastLocation(lastLocation)
            }.addOnFailureListener { e ->
                onLocationError(e)
            }
        }
    }

    // Procesar la última ubicación conocida
    private fun onLastLocation(location: Location?) {
        if (location != null) {
            Log.d(tag,"No nula tercera")
            processLocation(location)
        }
    }

    // Manejar el error de obtención de ubicación
    private fun onLocationError(e: Exception) {
        Log.d(tag,"Error location: $e")
    }

    // Manejar el fallo de obtención de ubicación
    private fun onLocationFailed(e: Exception) {
        Log.d(tag,"Oops location failed with exception: $e")
    }

    // Crear el cliente API según el código del país
    private fun createApiClient(): Retrofit {
        // Retrofit tries converters in the order they are added, so for "EC" scalars comes before
        // Gson; other codes use only Gson.
        val retrofitBuilder = if (countryCode == "EC") {
            Log.d(tag, "Ecuador")
            Retrofit.Builder().baseUrl(System.getProperty("gateway.ec", "https://ec-gateway.example/xservice/")).addConverterFactory(ScalarsConverterFactory.create())
        } else {
            Log.d(tag, "Peru")
            Retrofit.Builder().baseUrl(System.getProperty("gateway.pe", "https://pe-gateway.example/xservice/"))
        }
        return retrofitBuilder
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // Verificar si hay conexión de red disponible
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and later, only Wi-Fi, cellular, Ethernet or Bluetooth transports count as
        // online; any other transport returns false.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network: Network = connectivityManager.activeNetwork ?: return false
            val capabilities =
                connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> return true
                }
            }
            false
        } else {
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
            // Below API 23 the deprecated NetworkInfo is used, and a null value means offline.
            networkInfo?.isConnected ?: false
        }
    }

    // Procesar la ubicación obtenida y enviar datos a la API
    private fun processLocation(location: Location) {
        Log.d(tag,"Procesando ubicacion")

        // Both branches produce the same UTC text, "yyyyMMdd HH:mm:ss", which is a date followed
        // by a 24-hour time; the legacy formatter is used below API 26, where java.time is absent.
        val dateCreate = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"))
        } else {
            val currentDate = Date()
            val utcSdf = SimpleDateFormat("yyyyMMdd HH:mm:ss")
            utcSdf.timeZone = TimeZone.getTimeZone("UTC")
            val utcDateTimeString = utcSdf.format(currentDate)
            Log.d(tag,utcDateTimeString)
            utcDateTimeString
        }

        val batteryVoltage = getBatteryVoltage()
        val batteryLevel = getBatteryLevel()


        val altitude = location.altitude
        val latitude = location.latitude
        val longitude = location.longitude
        // Converts metres per second to miles per hour, for example 10 m/s gives about 22.37 mph.
        val speed = location.speed * 2.2369362921 // m/s a millas por hora
        val heading = location.bearing.toInt()
        val supplyVoltage = 0.0
        val eventCode = 7
        val gpsQuality = 9
        val ignitionState = 1
        val recordHMCheckpoint = Ubicacion(
            fechaHora = dateCreate,
            id = userId,
            evento = eventCode,
            latitud = latitude,
            longitud = longitude,
            calidadGPS = gpsQuality,
            estadoIgnicion = ignitionState,
            velocidad = speed,
            rumbo = heading,
            altitud = altitude,
            voltajeAlimentacionDispositivo = supplyVoltage,
            voltajeBateriaDispositivo = batteryVoltage,
            nivelBateriaDispositivo = batteryLevel
        )
        sendLocationData(recordHMCheckpoint)
        Log.d(tag,Gson().toJson(recordHMCheckpoint))
        showToast(this, Gson().toJson(recordHMCheckpoint))
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        Log.d(tag,"SERVICIO CREADO")
    }

    override fun onDestroy() {
        Log.d(tag, "DESTROY")
        super.onDestroy()
        // Stopping again here clears pending polls even when the system destroys the service
        // without the stop action.
        stopTracking()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Extras must carry "id" and "pais" as Strings and "frecuencia" as an Int, in seconds;
                // without extras the previous values or the defaults stay in place.
                userId = extras.get("id") as String
                frequencySeconds = (extras.get("frecuencia") as Int).toLong()
                countryCode = extras.get("pais") as String
            }

            // An intent with no action starts tracking, and the "STOP" action from the
            // notification stops it.
            if (intent.action == null) {
                Log.d(tag,"Iniciando")
                // Tracking starts only when GPS is on and permissions are granted; otherwise the
                // service runs without polling.
                if(gpsStatusChecker.isGpsEnabled(this)){
                    if(gpsStatusChecker.hasLocationPermission(this)){
                        startForegroundNotification()
                        // One location is taken at once, and the runnable then repeats every
                        // frequencySeconds.
                        requestLocation()
                        // A loop from an earlier start command ends, so only one loop polls.
                        pollRunnable?.let { handler.removeCallbacks(it) }
                        pollRunnable = object : Runnable {
                            override fun run() {
                                try{
                                    if(gpsStatusChecker.isGpsEnabled(this@LocationService)){
                                        Log.d(tag,"GPS activo")
                                        requestLocation()
                                        // The runnable reschedules itself only while GPS is on.
                                        // Once GPS is off, polling stops for good until a new
                                        // start command arrives.
                                        handler.postDelayed(this, TimeUnit.SECONDS.toMillis(frequencySeconds))
                                    } else {
                                        Log.d(tag,"GPS Inactivo Runnable")
                                    }
                                } catch (e: Exception){
                                    Log.d(tag,"Error ${e.message}")
                                }

                            }
                        }
                        // The first delayed run is queued here, so the second reading comes one
                        // full interval after the first.
                        handler.postDelayed(pollRunnable as Runnable, TimeUnit.SECONDS.toMillis(frequencySeconds))
                    }else{
                        Log.d(tag,"Permisos quitados")
                    }
                }else{
                    Log.d(tag,"GPS Inactivo Service")
                }
            } else {
                if (stopAction == intent.action){
                    stopTracking()
                    Log.d(tag,"DETENIDO")
                }
            }
        }else{
            Log.d(tag,"NULO INTENT")
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun stopTracking(){
        // A null token removes every pending callback on this handler, which ends the poll loop.
        handler.removeCallbacksAndMessages(null)
        fusedLocationClient.removeLocationUpdates(locationCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the foreground notification is removed first, and stopSelf then
            // ends the service.
            stopForeground(true)
        }else{
            stopService(Intent(this, LocationService::class.java))
        }
        stopSelf()
    }

    fun startForegroundNotification(){
        // Obtener el NotificationManager del sistema
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(tag,"BUILD VERSION 26")
            // Importance 1 is the minimum level, so the ongoing notification stays as unobtrusive
            // as possible.
            val channel = NotificationChannel(channelId, channelName, channelImportance)
            manager.createNotificationChannel(channel)
        }else{
            Log.d(tag,"BUILD SDK ${Build.VERSION.SDK_INT}")
        }

        // Crear un intent para detener el servicio
        val stopIntent = Intent(this, LocationService::class.java).apply {
            action = stopAction
        }

        // Crear un PendingIntent para el intent de detener el servicio
        val pendingStopIntent = PendingIntent.getService(
            this,
            0,
            stopIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE keeps other apps from changing the stop intent; it exists only
                // from API 23.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        notificationBuilder= NotificationCompat.Builder(this,channelId)
            .setContentTitle("HMCheckPoint")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentText("Seguimiento y Control")
            .setChannelId(channelId)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(R.drawable.stop_circle, "Detener", pendingStopIntent)
        val notification: Notification = notificationBuilder.build()
        // The same ID is used on each start, so repeated starts replace the notification instead
        // of stacking a new one.
        startForeground(notificationId, notification)
    }


    /**
     * Permission is checked earlier through gpsStatusChecker.hasLocationPermission before this is
     * first called.
     */
    @SuppressLint("MissingPermission")
    fun requestLocation(){
        Log.d(tag,"Obteniendo ubicacion")
        // A null cancellation token means the request cannot be cancelled; a null result falls
        // back in handleLocation.
        val currentLocationTask = fusedLocationClient.getCurrentLocation(locationPriority, null)
        currentLocationTask.addOnSuccessListener { location ->
            handleLocation(location)
        }.addOnFailureListener { e ->
            onLocationFailed(e)
        }
    }

    /**
     * Returns null when there is no context, and Unit after a toast is shown.
     */
    fun showToast(context: Context?, text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Unit? {
        return if (context != null) {
            Toast.makeText(context, text, duration).show()
        } else {
            null
        }
    }
}
