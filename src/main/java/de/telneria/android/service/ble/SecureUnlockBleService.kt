/*
 * A foreground service that runs MotionSense while BLE advertise permissions and unrestricted
 * battery use are granted. start launches the service, and onStartCommand checks the permissions.
 * startMotionSense then posts the ongoing notification and starts MotionSense. A receiver
 * registered in onCreate follows Bluetooth adapter state changes and starts or stops MotionSense,
 * but only while the stored setting is enabled. onDestroy stops MotionSense and unregisters that
 * receiver.
 */
package de.telneria.android.service.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import de.telneria.android.Mode
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.SecureUnlockLogger
import de.telneria.android.hasBleDeviceAccessPermissions
import de.telneria.android.hasUnrestrictedBatteryUsage
import de.telneria.android.service.ble.start.DisableMotionSenseReceiver
import de.telneria.android.service.ble.unlock.MotionSense
import de.telneria.android.st2u.R

class SecureUnlockBleService : Service() {

    companion object {

        private const val ONGOING_NOTIFICATION_ID = 340

        fun start(context: Context) {
            // Android expects a service started this way to call startForeground soon after;
            // startMotionSense makes that call.
            context.startForegroundService(getIntent(context))
        }

        fun stop(context: Context) {
            context.stopService(getIntent(context))
        }

        private fun getIntent(context: Context) =
            Intent(context, SecureUnlockBleService::class.java)
    }

    /**
     * Null when the Bluetooth system service or its adapter is unavailable; the receiver then
     * matches no state.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val systemService = this.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        systemService?.adapter
    }

    /**
     * Read from the shared configuration on first use, and every later use in this service reuses
     * that value.
     */
    private val motionSense: MotionSense by lazy {
        SecureUnlockConfiguration.motionSense
    }

    private val bluetoothStateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (MotionSenseSettings.isEnabled.not()) {
                return
            }

            // Uses the adapter's current state rather than the intent extra. All other states,
            // such as off or turning on, are ignored.
            when (bluetoothAdapter?.state) {
                // bluetooth is on - start MotionSense
                BluetoothAdapter.STATE_ON -> motionSense.start()
                // bluetooth is turning off - stop MotionSense
                BluetoothAdapter.STATE_TURNING_OFF -> motionSense.stop()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Stays registered for the whole service lifetime until onDestroy.
        registerReceiver(
            bluetoothStateChangeReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requiredPermissionsGranted = hasBleDeviceAccessPermissions(Mode.ADVERTISE) &&
                hasUnrestrictedBatteryUsage()

        // A MotionSense that is already running is left alone. If either requirement is missing,
        // the service stops itself.
        if (motionSense.isRunning.not() && requiredPermissionsGranted) {
            startMotionSense()
        } else if (requiredPermissionsGranted.not()) {
            stopSelf()
        }

        // START_STICKY lets the system recreate the service after it is killed, which runs this
        // check again with a null intent.
        return START_STICKY
    }

    private fun startMotionSense() {
        // The channel passed to the builder is replaced by setChannelId below.
        val notification: Notification = NotificationCompat.Builder(this, "CHANNEL_DEFAULT_IMPORTANCE")
            .setColor(getColor(R.color.color_msense_notification))
            .setContentTitle(getString(R.string.motion_sense_notification_title))
            .setContentText(getString(R.string.motion_sense_notification_description))
            .setSmallIcon(R.drawable.ic_msense_notification)
            .setChannelId(MotionSenseNotificationChannel.CODE)
            .addAction(
                0,
                getString(R.string.disable),
                PendingIntent.getBroadcast(
                    this.applicationContext,
                    101,
                    Intent(applicationContext, DisableMotionSenseReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its label, so repeating this on each
        // start does not duplicate it.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                MotionSenseNotificationChannel.CODE,
                getString(MotionSenseNotificationChannel.LABEL_RES),
                MotionSenseNotificationChannel.IMPORTANCE
            )
        )

        // Makes the service a foreground service before MotionSense begins.
        startForeground(ONGOING_NOTIFICATION_ID, notification)
        motionSense.start()
        SecureUnlockLogger.log("[t2u-ble] unlock service is started")
    }

    override fun onDestroy() {
        // Stops MotionSense, then unregisters the receiver that was registered in onCreate.
        motionSense.stop()
        unregisterReceiver(bluetoothStateChangeReceiver)
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
