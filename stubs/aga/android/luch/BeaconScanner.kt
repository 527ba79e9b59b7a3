/*
 * Working replacement of the members of Luch (aga.android.luch) that KisiBeaconTracker calls, which
 * no registry here serves: ranges beacons with Android's BluetoothLeScanner, in alternating scan
 * and pause periods, and hands the beacons in range to a listener after each scan period.
 */
package aga.android.luch

import aga.android.luch.parsers.BeaconParser
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID

/** A beacon: its fields in layout order, each as its raw bytes. */
class Beacon(internal val identifiers: List<ByteArray>) {
    /** Reads the field at [index] as an unsigned big-endian number. */
    fun getIdentifierAsInt(index: Int): Int =
        identifiers[index].fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }

    internal val key: List<String> = identifiers.map { it.joinToString("") { byte -> "%02x".format(byte) } }
}

/** The fields that a beacon must have, by position; a null field matches anything. */
class Region private constructor(private val fields: List<ByteArray?>) {
    internal fun matches(beacon: Beacon): Boolean = fields.withIndex().all { (index, field) ->
        field == null || field.contentEquals(beacon.identifiers.getOrNull(index))
    }

    class Builder {
        private val fields = mutableListOf<ByteArray?>()

        fun addNullField() = apply { fields += null }

        fun addUuidField(uuid: UUID) = apply {
            fields += ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        }

        fun build() = Region(fields.toList())
    }
}

/** How long each scan period and each pause between them lasts, in milliseconds. */
class ScanDuration private constructor(internal val scanDuration: Long, internal val pauseDuration: Long) {
    companion object {
        fun preciseDuration(scanDuration: Long, pauseDuration: Long) = ScanDuration(scanDuration, pauseDuration)
    }
}

class BeaconScanner private constructor(
    private val context: Context,
    private val regions: List<Region>,
    private val parser: BeaconParser,
    private val duration: ScanDuration,
    private val expirationSeconds: Long,
    private val listener: (Collection<Beacon>) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())

    // beacons in range by their fields, with the time they were last seen
    private val beacons = mutableMapOf<List<String>, Pair<Beacon, Long>>()

    private val scanner
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.manufacturerSpecificData ?: return
            for (i in 0 until data.size()) {
                val companyId = data.keyAt(i)
                val beacon = parser.parse(byteArrayOf(companyId.toByte(), (companyId shr 8).toByte()) + data.valueAt(i))
                if (beacon != null && regions.any { it.matches(beacon) }) {
                    beacons[beacon.key] = beacon to SystemClock.elapsedRealtime()
                }
            }
        }
    }

    private val scanPeriod: Runnable = Runnable {
        scanner?.startScan(callback)
        handler.postDelayed(pausePeriod, duration.scanDuration)
    }

    private val pausePeriod: Runnable = Runnable {
        scanner?.stopScan(callback)
        val now = SystemClock.elapsedRealtime()
        beacons.values.removeAll { (_, lastSeen) -> now - lastSeen > expirationSeconds * 1000 }
        listener(beacons.values.map { it.first })
        handler.postDelayed(scanPeriod, duration.pauseDuration)
    }

    /** Starts ranging; throws when Bluetooth can't scan. */
    fun start() {
        stop()
        checkNotNull(scanner) { "Bluetooth LE scanner is not available" }
        scanPeriod.run()
    }

    fun stop() {
        handler.removeCallbacks(scanPeriod)
        handler.removeCallbacks(pausePeriod)
        scanner?.stopScan(callback)
    }

    class Builder(private val context: Context) {
        private var regions = listOf<Region>()
        private var parser: BeaconParser? = null
        private var duration = ScanDuration.preciseDuration(scanDuration = 10_000L, pauseDuration = 0L)
        private var expirationSeconds = 10L
        private var listener: (Collection<Beacon>) -> Unit = {}

        fun setRegions(regions: List<Region>) = apply { this.regions = regions }

        fun setBeaconParser(parser: BeaconParser) = apply { this.parser = parser }

        fun setScanDuration(duration: ScanDuration) = apply { this.duration = duration }

        fun setBeaconExpirationDuration(seconds: Long) = apply { expirationSeconds = seconds }

        fun setBeaconBatchListener(listener: (Collection<Beacon>) -> Unit) = apply { this.listener = listener }

        fun build() = BeaconScanner(context, regions, checkNotNull(parser), duration, expirationSeconds, listener)
    }
}
