package de.telneria.android.nearby

import aga.android.luch.Beacon
import aga.android.luch.BeaconScanner
import aga.android.luch.Region
import aga.android.luch.ScanDuration
import aga.android.luch.parsers.BeaconParserFactory
import android.content.Context
import de.telneria.android.hasBleDeviceAccessPermissions
import java.util.UUID

/**
 * Tracks kisi advertised bluetooth beacons nearby using ranging.
 *
 * Note that you need to manually check if bluetooth and location services are available as well and
 * ensure to have enabled them within the device settings.
 *
 * @param onScanFailure called if the ranging scan of the kisi advertised beacons failed.
 * @param onBeaconsDetected called if available and the detected kisi advertised beacons.
 */

public class KisiBeaconTracker(
    private val context: Context,
    private val onScanFailure: (Exception) -> Unit,
    private val onBeaconsDetected: (List<KisiBeacon>) -> Unit
) {

    private companion object {

        /**
         * Layout requires bytes 2-3 to equal 0215, then reads a 16-byte UUID (bytes 4-19) and two
         * 2-byte identifiers (20-21, 22-23); byte 24 is the power field.
         */
        const val KISI_BEACON_SCHEME = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"

        val KISI_BEACON_UUIDS: List<UUID> = listOf(
            UUID.fromString("6dfe2064-5186-11ea-8dfe-4b73218bf946"),
            UUID.fromString("6f9e62a8-5186-11ea-8ed0-4314341d01dd"),
            UUID.fromString("71fb9eb2-5186-11ea-b1f4-bb928fefb7fd"),
            UUID.fromString("73f789ec-5186-11ea-9973-87896ce82dd8"),
            UUID.fromString("74689eac-5186-11ea-be2d-27ec120c3b0f")
        )
    }

    private val inMemoryCache: MutableList<KisiBeacon> = mutableListOf()

    private val beaconListener: (Collection<Beacon>) -> Unit = { beacons ->
        val kisiBeaconList = beacons.map {
            // Index 2 and 3 are the fields after the UUID, matching the region layout of a null
            // field followed by the UUID.
            val major = it.getIdentifierAsInt(2)
            val minor = it.getIdentifierAsInt(3)
            KisiBeacon(getLockIdBy(major, minor), getTotp(minor))
        }

        if (inMemoryCache != kisiBeaconList) {
            inMemoryCache.clear()
            inMemoryCache.addAll(kisiBeaconList)
            onBeaconsDetected.invoke(kisiBeaconList)
        }
    }

    /**
     * Built lazily on the first start or stop. Only beacons whose UUID is one of the five listed
     * are matched.
     */
    private val luchScanner by lazy {
        BeaconScanner.Builder(context)
            .setRegions(
                KISI_BEACON_UUIDS.map { uuid ->
                    Region.Builder()
                        .addNullField()
                        .addUuidField(uuid)
                        .build()
                }
            )
            .setBeaconParser(BeaconParserFactory.createFromLayout(KISI_BEACON_SCHEME))
            .setScanDuration(
                ScanDuration.preciseDuration(
                    scanDuration = 10_000L,
                    pauseDuration = 6_000L
                )
            )
            .setBeaconExpirationDuration(15L)
            .setBeaconBatchListener(beaconListener)
            .build()
    }

    /**
     * Start ranging the kisi advertised beacons.
     */
    public fun startRanging() {
        // Without permissions this silently does nothing, and onScanFailure is not called.
        if (context.hasBleDeviceAccessPermissions()) {
            try {
                luchScanner.start()
            } catch (scanFailure: Exception) {
                onScanFailure.invoke(scanFailure)
            }
        }
    }

    /**
     * Stop ranging the kisi advertised beacons.
     */
    public fun stopRanging() {
        if (context.hasBleDeviceAccessPermissions()) {
            try {
                luchScanner.stop()
            } catch (scanFailure: Exception) {
                onScanFailure.invoke(scanFailure)
            }
        }
    }
}
