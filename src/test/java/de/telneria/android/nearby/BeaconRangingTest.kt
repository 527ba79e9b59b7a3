/*
 * Robolectric tests of beacon ranging on a shadowed Bluetooth LE scanner. Advertisements go
 * straight to every registered scan callback, and advancing the main looper runs the scan and
 * pause periods. The first test reads the result back as a proximity proof from the Kisi module.
 * The second records what KisiBeaconTracker hands to its listener and to its failure callback.
 */
package de.telneria.android.nearby

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.garberel.Kisi
import com.garberel.MainActivity
import com.garberel.MainApplication
import de.telneria.android.hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeaconRangingTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    init {
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Empty when no scan is running.
     */
    private val scans get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /** An advertisement with manufacturer data [data] (company id first) from a device of its own. */
    private fun advertisement(data: String) = ScanResult(
        adapter.getRemoteDevice("00:11:22:33:44:%02X".format(data.hashCode() and 0xFF)),
        ScanRecord.parseFromBytes(hex("%02xff".format(data.length / 2 + 1) + data)), -60, 0
    )

    /**
     * The manufacturer data is 25 bytes (50 hex digits): company id 4c00, then 0215, the 16-byte
     * uuid, major, minor and one last byte. So advertisement prefixes it with length 0x1a and type
     * ff.
     */
    private fun iBeacon(uuid: String, major: String, minor: String) = advertisement("4c000215$uuid$major${minor}c5")

    /** Delivers [results] during a scan period and lets [seconds] pass. */
    private fun scan(vararg results: ScanResult, seconds: Long = 10) {
        // Results reach the callbacks before the looper moves, so they fall into the scan period
        // that is running.
        scans.forEach { callback -> results.forEach { callback.onScanResult(1, it) } }
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
    }

    @Test
    fun `a Kisi beacon in range gives its lock's proximity proof`() {
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        scan(iBeacon("6f9e62a8518611ea8ed04314341d01dd", "0001", "0c05"))
        val kisi = app.reactNativeHost.reactInstanceManager.nativeModules["Kisi"] as Kisi
        assertEquals("5", kisi.getProximityProof(67))
        activity.pause()
        // Pausing the activity is expected to stop ranging.
        assertTrue(scans.isEmpty())
    }

    @Test
    fun `only Kisi beacons, only changes and only beacons still seen reach the listener`() {
        val detected = mutableListOf<List<KisiBeacon>>()
        val failures = mutableListOf<Exception>()
        val tracker = KisiBeaconTracker(app, { failures += it }, { detected += it })
        tracker.startRanging()
        // Without the scan permissions no scan starts.
        assertTrue(scans.isEmpty())
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        tracker.startRanging()
        val kisi = iBeacon("74689eac518611eabe2d27ec120c3b0f", "0002", "0401")
        scan(kisi, iBeacon("11111111518611eabe2d27ec120c3b0f", "0002", "0401"), advertisement("0600010203"))
        // Only the beacon with the Kisi uuid is reported; the beacon with the other uuid and the
        // non-iBeacon data are dropped.
        assertEquals(listOf(listOf(KisiBeacon(129, 1))), detected)
        scan(seconds = 6)
        scan(kisi)
        // Seeing the same beacon again is no change, so nothing new is reported.
        assertEquals(1, detected.size)
        scan(seconds = 22)
        // After 22 seconds without it the beacon has expired, and its expiry is reported as one
        // empty list.
        assertEquals(listOf(emptyList<KisiBeacon>()), detected.drop(1))
        tracker.stopRanging()
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        tracker.startRanging()
        // With Bluetooth off and BLE scanning not always available, starting reports one failure
        // instead of throwing.
        assertEquals(1, failures.size)
    }
}
