/*
 * Stores the motion-sense on/off flag in a private shared preferences file. Call init first,
 * because any read or write before it throws on the uninitialised lateinit field.
 */
package de.telneria.android.service.ble

import android.content.Context
import android.content.SharedPreferences

internal object MotionSenseSettings {

    private lateinit var preferences: SharedPreferences

    private const val PREF_FILE_NAME = "motion_sense_settings"

    private const val KEY_IS_ENABLED = "key_is_enabled"

    /**
     * Must be called before using the object.
     */
    internal fun init(context: Context) {
        preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    }

    val isEnabled: Boolean
        get() = preferences.getBoolean(KEY_IS_ENABLED, false)

    fun setEnabled(value: Boolean) {
        // apply writes to disk in the background, but later reads see the new value at once.
        preferences.edit().putBoolean(KEY_IS_ENABLED, value).apply()
    }
}
