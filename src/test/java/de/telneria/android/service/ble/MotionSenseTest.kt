/*
 * Robolectric tests of Motion Sense, the Bluetooth LE unlock service. A shadow keeps the GATT
 * server that the service opens, and each simulated central runs the DoorReader protocol through
 * write and read requests on one characteristic. The init block grants every Bluetooth permission,
 * exempts the app from battery optimisation and enables the adapter. It also initialises the SDK
 * with LOGIN and routes the SDK's log lines into logs, which resetLogger undoes after each test.
 * Further tests cover what starts and stops the service, and the permission and battery checks.
 */
package de.telneria.android.service.ble

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import de.telneria.android.BatteryUsage
import de.telneria.android.DoorReader
import de.telneria.android.Mode
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.SecureUnlockLogger
import de.telneria.android.hasBleDeviceAccessPermissions
import de.telneria.android.hasUnrestrictedBatteryUsage
import de.telneria.android.hex
import de.telneria.android.service.ble.start.DeviceRebootReceiver
import de.telneria.android.service.ble.start.DisableMotionSenseReceiver
import de.telneria.android.service.ble.start.MotionSenseStarter
import de.telneria.android.service.nfc.LOGIN
import io.reactivex.rxjava3.core.Maybe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import javax.crypto.Cipher

/** Keeps the GATT server that the app opens, so that the test can play its centrals. */
@Implements(BluetoothManager::class)
class GattServerKeepingBluetoothManager : ShadowBluetoothManager() {
    /**
     * Opens the server as the plain shadow does and keeps it in the companion, replacing any
     * server kept from an earlier call.
     */
    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
        super.openGattServer(context, callback, transport).also { server = it }

    companion object {
        /**
         * Static, so it outlives the test instance; reading it before the service has opened a
         * server throws.
         */
        lateinit var server: BluetoothGattServer
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GattServerKeepingBluetoothManager::class])
class MotionSenseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    /**
     * Each entry is the priority followed by the message, the form the assertions search for.
     */
    private val logs = mutableListOf<String>()
    private var requestId = 0

    init {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(adapter).setEnabled(true)
        SecureUnlockConfiguration.init(app, 777, { Maybe.just(LOGIN) })
        SecureUnlockLogger.setOutput(object : SecureUnlockLogger.Logger {
            override fun log(log: String, priority: SecureUnlockLogger.Logger.Priority) {
                logs += "$priority $log"
            }

            override fun log(throwable: Throwable) {
                logs += "$throwable"
            }
        })
    }

    /**
     * The logger output is global, so it is reset to keep later tests from writing into this
     * instance's list.
     */
    @After
    fun resetLogger() = SecureUnlockLogger.setOutput(SecureUnlockLogger.Logger.EmptyLogger)

    /**
     * Takes the next service intent the app started, which consumes it, and runs the service
     * through create and one start command; null when nothing was started.
     */
    private fun startedService(): SecureUnlockBleService? = shadowOf(app).nextStartedService?.let {
        Robolectric.buildService(SecureUnlockBleService::class.java, it).create().startCommand(0, 1).get()
    }

    /**
     * Looked up on each use from the server last opened; the call chain throws if that server
     * lacks the service.
     */
    private val characteristic: BluetoothGattCharacteristic
        get() = GattServerKeepingBluetoothManager.server
            .getService(UUID.fromString("05938e91-454c-44a8-a3ab-148e2dc33759"))
            .getCharacteristic(UUID.fromString("00000002-af61-4a99-828f-3d0cf5ecd183"))

    /** A central that writes a request to the unlock characteristic and reads its answer. */
    private fun central(address: String): DoorReader {
        val device = adapter.getRemoteDevice(address)
        val server = shadowOf(GattServerKeepingBluetoothManager.server)
        server.notifyConnection(device)
        // Each request is a write of the bytes to the characteristic followed by a read. The
        // answer is the last response the server sent, or empty bytes when that response had no
        // value. requestId rises on every call, so no two requests share an id.
        return DoorReader(hex(LOGIN.phoneKey)) { request ->
            server.notifyOnCharacteristicWriteRequest(device, ++requestId, characteristic, false, true, 0, request)
            server.gattServerCallback.onCharacteristicReadRequest(device, ++requestId, 0, characteristic)
            server.responses.last() ?: byteArrayOf()
        }
    }

    @Test
    fun `a central unlocks through the running Motion Sense service`() {
        MotionSenseSettings.setEnabled(true)
        // With the setting on, starting Motion Sense is expected to start the service in the
        // foreground, with a Disable action and one advertisement.
        MotionSenseStarter.start()
        val notification = shadowOf(startedService()).lastForegroundNotification
        assertEquals("Motion Sense is on", shadowOf(notification).contentTitle)
        assertEquals("Disable", notification.actions.single().title)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        val reader = central("00:11:22:33:44:55")
        assertEquals("0005", hex(reader.send(DoorReader.SELECT)))
        // Only the first nine bytes of the P_RAND answer are fixed; DoorReader takes P_RAND itself
        // from bytes 9 to 25.
        assertEquals("000309000e0000002a", hex(reader.send("0030").copyOf(9)))
        assertTrue(logs.contains("INFO [t2u-ble] unlock service is started"))
        assertTrue(logs.contains("DEBUG [t2u-ble] onCentralConnected: 00:11:22:33:44:55"))
    }

    @Test
    fun `each central keeps its own session until a disconnect or a bad request`() {
        SecureUnlockBleService.start(app)
        startedService()
        val first = central("00:11:22:33:44:01")
        val second = central("00:11:22:33:44:02")
        // Both centrals prove the same phone key, but each derives its session key from its own
        // P_RAND, so the service is expected to keep one session per device.
        first.open()
        second.open()
        assertEquals("00c0ffee", hex(first.secure("0034")))
        // a block that decrypts to a zero padding byte
        val badPadding = first.rRandom + first.aes(Cipher.ENCRYPT_MODE, first.rRandom, ByteArray(16), "NoPadding")
        // The padding failure resets this central's session, which the next two requests show.
        assertEquals("0101", hex(first.send(hex(badPadding))))
        // the old session key opens nothing on the fresh session
        assertEquals("0101", hex(first.send(hex(first.rRandom + first.aes(Cipher.ENCRYPT_MODE, first.rRandom, hex("0034"))))))
        assertEquals("0101", hex(first.send("0034")))
        // The second central's session is untouched by the first one's failure.
        assertEquals("00c0ffee", hex(second.secure("0034")))
        // a short P_RAND request fails, and fails again on the fresh session
        assertEquals("0101", hex(second.send("003001")))
        shadowOf(GattServerKeepingBluetoothManager.server).notifyDisconnection(adapter.getRemoteDevice("00:11:22:33:44:02"))
        // After the disconnect the service answers this central with no bytes at all.
        assertEquals("", hex(second.send("0030")))
    }

    @Test
    fun `Motion Sense follows the setting, the permissions, reboots, its Disable action and Bluetooth`() {
        // With the setting off, neither the starter nor a boot broadcast starts the service.
        MotionSenseStarter.start()
        DeviceRebootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        MotionSenseSettings.setEnabled(true)
        DeviceRebootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService hands out each intent only once, so the later null check sees only
        // starts made after this one.
        val service = startedService()!!
        assertTrue(SecureUnlockConfiguration.motionSense.isRunning)
        // Bluetooth turning off is expected to stop Motion Sense, and turning on again to restart
        // it, once the main looper has delivered the state broadcast.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        ShadowLooper.idleMainLooper()
        assertFalse(SecureUnlockConfiguration.motionSense.isRunning)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        ShadowLooper.idleMainLooper()
        assertTrue(SecureUnlockConfiguration.motionSense.isRunning)
        // The Disable action turns the setting off and stops the service.
        DisableMotionSenseReceiver().onReceive(app, Intent())
        assertFalse(MotionSenseSettings.isEnabled)
        assertEquals(SecureUnlockBleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Without the advertise permission the starter starts nothing, even with the setting on.
        shadowOf(app).denyPermissions(BLUETOOTH_ADVERTISE)
        MotionSenseSettings.setEnabled(true)
        MotionSenseStarter.start()
        assertNull(shadowOf(app).nextStartedService)
        // A start command with no intent is expected to make the service stop itself.
        service.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun `permissions and battery use decide what the SDK may do`() {
        // ADVERTISE mode also needs BLUETOOTH_ADVERTISE, while the default mode is expected to
        // fail only once BLUETOOTH_CONNECT is denied.
        assertTrue(app.hasBleDeviceAccessPermissions(Mode.ADVERTISE) && app.hasUnrestrictedBatteryUsage())
        // Battery optimisation is already ignored from init, so only the background restriction
        // turns unrestricted use off here.
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setBackgroundRestricted(true)
        assertFalse(app.hasUnrestrictedBatteryUsage())
        shadowOf(app).denyPermissions(BLUETOOTH_ADVERTISE)
        assertTrue(app.hasBleDeviceAccessPermissions())
        assertFalse(app.hasBleDeviceAccessPermissions(Mode.ADVERTISE))
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        assertFalse(app.hasBleDeviceAccessPermissions())
        // BatteryUsage.get maps its two flags as a table: (true, false) is Unrestricted, (false,
        // false) Optimized, (false, true) Restricted and (true, true) Other.
        assertEquals(
            listOf(BatteryUsage.Unrestricted, BatteryUsage.Optimized, BatteryUsage.Restricted, BatteryUsage.Other),
            listOf(true to false, false to false, false to true, true to true).map { BatteryUsage.get(it.first, it.second) }
        )
    }
}
