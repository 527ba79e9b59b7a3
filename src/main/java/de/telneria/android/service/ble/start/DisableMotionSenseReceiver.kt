/*
 * Turns Motion Sense off on any broadcast it receives, since the action is never checked.
 */
package de.telneria.android.service.ble.start

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.telneria.android.service.ble.MotionSenseSettings

class DisableMotionSenseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Saving the setting first makes any later start() return early.
        MotionSenseSettings.setEnabled(false)
        MotionSenseStarter.stop()
    }
}
