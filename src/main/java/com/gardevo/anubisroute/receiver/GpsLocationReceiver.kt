/*
 * Listens for broadcasts, and for the location-providers-changed action shows a short toast and
 * logs it, while other actions are ignored.
 */
package com.gardevo.anubisroute.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import android.widget.Toast

class GpsLocationReceiver: BroadcastReceiver() {

    private var tag = "LocationHMCheckPoint"
    private var priority = 1
    private val requestCode = 1661511237

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both the intent and its action are asserted non-null, so a null intent or a missing
        // action throws.
        val action = intent!!.action!!
        if(action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            Toast.makeText(context, "in "+LocationManager.PROVIDERS_CHANGED_ACTION, Toast.LENGTH_SHORT).show()
            Log.d("TAG", "RECIBIENDO GPS")
        }
    }
}
