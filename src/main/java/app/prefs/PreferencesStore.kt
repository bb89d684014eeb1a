/*
 * Keeps a few app settings in a private SharedPreferences file; through this class only the
 * location-service flag can be read back, while frequency, id and country are write-only.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

class PreferencesStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("prefs_hmcheckpoint", Context.MODE_PRIVATE)

    private val locationServiceKey = "servicioUbicacion"
    private val idKey = "id"
    private val frequencyKey = "frecuencia"
    private val countryKey = "pais"

    var isLocationServiceEnabled: Boolean
        get() = preferences.getBoolean(locationServiceKey, false)
        set(value) {
            // apply() updates memory at once and writes to disk in the background without
            // reporting failure.
            preferences.edit().putBoolean(locationServiceKey, value).apply()
        }

    fun setFrequency(frequency: Int) {
        preferences.edit().putInt(frequencyKey, frequency).apply()
    }

    /**
     * A null id removes the key.
     */
    fun setId(id: String?) {
        preferences.edit().putString(idKey, id).apply()
    }

    fun setCountry(country: String?) {
        preferences.edit().putString(countryKey, country).apply()
    }
}
