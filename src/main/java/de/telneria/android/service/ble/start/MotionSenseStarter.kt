/*
 * Gates starting and stopping of SecureUnlockBleService on the Motion Sense setting and on
 * permissions, using one application context. init must run before start or stop, because both
 * read the lateinit context.
 */
package de.telneria.android.service.ble.start

import android.content.Context
import de.telneria.android.Mode
import de.telneria.android.hasBleDeviceAccessPermissions
import de.telneria.android.hasUnrestrictedBatteryUsage
import de.telneria.android.service.ble.MotionSenseSettings
import de.telneria.android.service.ble.SecureUnlockBleService

object MotionSenseStarter {
    private lateinit var context: Context

    internal fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun start() {
        // start needs the setting and permissions, but stop checks only permissions, so stopping
        // still works after the setting is cleared.
        if (!MotionSenseSettings.isEnabled || !hasPermissions()) return
        SecureUnlockBleService.start(context)
    }

    fun stop() {
        if (!hasPermissions()) return
        SecureUnlockBleService.stop(context)
    }

    /**
     * Requires BLE access for advertise mode and unrestricted battery usage.
     */
    private fun hasPermissions(): Boolean = context.hasBleDeviceAccessPermissions(
        Mode.ADVERTISE
    ) && context.hasUnrestrictedBatteryUsage()
}
