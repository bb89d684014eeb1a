/*
 * Checks GpsLocationReceiver: a providers-changed broadcast reaches it through the manifest and
 * shows a toast naming the action, while other actions show nothing.
 */
package com.gardevo.anubisroute.receiver

import android.content.Intent
import android.location.LocationManager
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GpsLocationReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun providersChangedIsToastedThroughTheManifestsRegistration() {
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The broadcast is delivered on the main looper, so it must be idled before the toast
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("in android.location.PROVIDERS_CHANGED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherActionsAreIgnored() {
        // Called directly with an unrelated action to show that it is filtered out.
        GpsLocationReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_CHANGED))
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
