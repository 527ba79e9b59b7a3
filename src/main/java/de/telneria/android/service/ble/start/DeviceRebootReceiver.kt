/*
 * Starts Motion Sense once the device has finished booting, and ignores any other broadcast action
 * or a null context.
 */
package de.telneria.android.service.ble.start

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.telneria.android.SecureUnlockLogger

class DeviceRebootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        context?.let {
            SecureUnlockLogger.log("[t2u-ble] device rebooted, starting Motion Sense")
            // start() uses the context stored by MotionSenseStarter.init, not this receiver's
            // context.
            MotionSenseStarter.start()
        }
    }
}
