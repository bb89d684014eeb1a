/*
 * Drives MainActivity's channel methods the way the Dart side calls them, with Host playing
 * Android's answers. Each test checks the reply list, the stored preferences, and any permission
 * request, dialog, toast, started activity or service request that follows. Host.call returns one
 * element per sent result and an empty list when the method sends none.
 */
package com.gardevo.anubisroute

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("prefs_hmcheckpoint", Context.MODE_PRIVATE)
    /**
     * The arguments iniciar expects: id, frecuencia and pais.
     */
    private val start = mapOf("id" to "U1", "frecuencia" to 5, "pais" to "PE")
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // The phone is set up before launch, so GPS is on and the network is up for every test.
        Host.phone()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    @Test
    fun startRegistersTheChannelHandler() {
        // An empty preferences file reads as a stopped service, so the flag reply is false.
        assertEquals(listOf(false), Host.call(activity, "estadoServicio"))
    }

    @Test
    fun permisosAsksFineThenBackgroundLocation() {
        Host.call(activity, "permisos")
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), Host.answerPermissions(activity, true)?.toList())
        // Fine location is asked first, and only after it is granted is background location asked.
        // Once both are granted, a second permisos asks nothing.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Host.answerPermissions(activity, true)?.toList())
        assertEquals("Granted Background Location Permission", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        Host.call(activity, "permisos")
        assertNull("nothing asked once all is granted", Host.answerPermissions(activity, true))
    }

    @Test
    fun permisosShowsTheRationaleFirstAndDeniedWithoutOneOpensSettings() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        Host.call(activity, "permisos")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Location Permission Needed", shadowOf(dialog).title)
        // With a rationale due, a dialog comes first and no permission is requested until its OK
        // is pressed.
        assertNull(shadowOf(activity).lastRequestedPermission)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        Host.answerPermissions(activity, false)
        // A denial with no rationale due shows a toast and opens this app's details page in
        // Settings.
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.gardevo.anubisroute", settings.dataString)
    }

    @Test
    fun iniciarStoresTheSettingsAndStartsTheService() {
        grantAll()
        assertEquals(listOf(true), Host.call(activity, "iniciar", start))
        // A successful start stores the running flag together with the three arguments.
        assertEquals(mapOf("servicioUbicacion" to true, "id" to "U1", "frecuencia" to 5, "pais" to "PE"), prefs.all)
        val intent = shadowOf(app).nextStartedService
        assertEquals("com.gardevo.anubisroute.service.LocationService", intent.component?.className)
        assertEquals(listOf("U1", 5, "PE"), listOf("id", "frecuencia", "pais").map { intent.extras?.get(it) })
    }

    @Test
    fun iniciarWhileRunningRepliesFalseAndKeepsTheStoredValues() {
        grantAll()
        Host.call(activity, "iniciar", start)
        // Listing the service as running makes a second iniciar reply false and leaves U1 stored.
        Host.listRunning(true)
        assertEquals(listOf(false), Host.call(activity, "iniciar", mapOf("id" to "U2", "frecuencia" to 9, "pais" to "EC")))
        assertEquals("U1", prefs.getString("id", null))
    }

    @Test
    fun iniciarWithoutGpsOrPermissionRepliesFalse() {
        Host.phone(gps = false)
        grantAll()
        assertEquals(listOf(false), Host.call(activity, "iniciar", start))
        // With GPS off, nothing is stored and no service is requested.
        assertEquals(emptyMap<String, Any?>(), prefs.all)
        assertNull(shadowOf(app).nextStartedService)

        Host.phone()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf(false), Host.call(activity, "iniciar", start))
        // A missing permission is requested with its own request code, first fine, then
        // background, and the reply stays false.
        assertEquals(MainActivity.REQUEST_FINE_LOCATION_PERMISSION, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(listOf(false), Host.call(activity, "iniciar", start))
        assertEquals(MainActivity.REQUEST_BACKGROUND_LOCATION_PERMISSION, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun detenerStopsTheRunningServiceOnly() {
        prefs.edit().putBoolean("servicioUbicacion", true).commit()
        // A stored flag alone does not count as running: detener replies false and leaves the flag
        // set.
        assertEquals(listOf(false), Host.call(activity, "detener"))
        assertEquals(true, prefs.getBoolean("servicioUbicacion", false))
        Host.listRunning(true)
        // Once the service is listed as running, detener clears the flag and asks Android to stop
        // it.
        assertEquals(listOf(true), Host.call(activity, "detener"))
        assertEquals(false, prefs.getBoolean("servicioUbicacion", true))
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun estadoServicioAndSetearReadAndWriteTheFlag() {
        assertEquals(listOf(true), Host.call(activity, "setear", mapOf("valor" to true)))
        assertEquals(listOf(true), Host.call(activity, "estadoServicio"))
        // setear without valor sends no result and leaves the flag as it was.
        assertEquals(emptyList<Any?>(), Host.call(activity, "setear"))
        assertEquals(true, prefs.getBoolean("servicioUbicacion", false))
    }

    @Test
    fun reiniciarStopsAndStartsWithTheCallsArguments() {
        grantAll()
        Host.listRunning(true)
        // reiniciar stops the running service and starts it again with the call's arguments.
        assertEquals(listOf(true), Host.call(activity, "reiniciar", start))
        assertNotNull(shadowOf(app).nextStoppedService)
        assertEquals("U1", shadowOf(app).nextStartedService.getStringExtra("id"))
    }
}
