/*
 * Runs the phone as a Bluetooth LE peripheral that advertises one primary service with a single
 * readable and writable characteristic, and turns the bytes written to it into SecureUnlock
 * requests. Each connecting central gets its own SecureUnlock session, kept in a map keyed by the
 * central's address and dropped on disconnect. A write is handled at once and its answer is
 * stored, and the next read hands that answer back and clears it. When a session fails to decrypt
 * or index a request, it is replaced by a fresh session that retries the same request. Callbacks
 * only arrive after start has built the peripheral manager.
 */
package de.telneria.android.service.ble.unlock

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
import android.bluetooth.le.AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
import android.content.Context
import android.os.ParcelUuid
import com.welie.blessed.BluetoothCentral
import com.welie.blessed.BluetoothPeripheralManager
import com.welie.blessed.GattStatus
import com.welie.blessed.ReadResponse
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.SecureUnlockLogger
import de.telneria.android.SecureUnlockLogger.Logger.Priority.DEBUG
import de.telneria.android.UnlockSource
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.SecureUnlock
import de.telneria.android.st2u.requests.RequestHandler
import de.telneria.android.st2u.toHexString
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

class MotionSense (
    private val context: Context
) : IMotionSense {

    /**
     * Per-central session; currentRequest is the last written request and currentResponse the
     * answer still waiting to be read, both empty when nothing is pending.
     */
    private data class SecureUnlockState(
        val unlock: SecureUnlock,
        val currentRequest: ByteArray,
        val currentResponse: ByteArray
    )

    /**
     * Set true only when startAdvertising returns without throwing, and set false by stop whether
     * or not stopping succeeded.
     */
    var isRunning = false
        private set

    /**
     * Null until start runs; each start builds a new manager with the service added.
     */
    private var peripheralManager: BluetoothPeripheralManager? = null

    /**
     * Keyed by central address; an entry lives from connect until disconnect and is replaced
     * whenever a failed request resets the session.
     */
    private val connections = mutableMapOf<String, SecureUnlockState>()

    private val peripheralManagerCallback: LoggablePeripheralManagerCallback =
        object : LoggablePeripheralManagerCallback() {
            override fun onCentralConnected(bluetoothCentral: BluetoothCentral) {
                // A repeated connect from the same address replaces any earlier session with a
                // fresh one and empty buffers.
                connections[bluetoothCentral.address] =
                    SecureUnlockState(createSecureUnlock(context), byteArrayOf(), byteArrayOf())
                SecureUnlockLogger.log(
                    "[t2u-ble] central connected: %s, connection pool size is %d".format(
                        bluetoothCentral.address,
                        connections.size
                    )
                )
                super.onCentralConnected(bluetoothCentral)
            }

            override fun onCentralDisconnected(bluetoothCentral: BluetoothCentral) {
                connections.remove(bluetoothCentral.address)
                SecureUnlockLogger.log(
                    "[t2u-ble] central disconnected: %s, connection pool size is %d".format(
                        bluetoothCentral.address,
                        connections.size
                    )
                )
                super.onCentralDisconnected(bluetoothCentral)
            }

            override fun onCharacteristicWrite(
                bluetoothCentral: BluetoothCentral,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ): GattStatus {
                SecureUnlockLogger.log("[t2u-ble] characteristic write request: ${value.toHexString()}")
                // Writes from a central with no entry are ignored, yet still acknowledged with
                // SUCCESS.
                connections[bluetoothCentral.address]?.let { state ->
                    val response = prepareResponse(bluetoothCentral, state.unlock, value)
                    // a failed request may have replaced the session, so the stored one is copied
                    connections[bluetoothCentral.address] = connections.getValue(bluetoothCentral.address).copy(
                        currentRequest = value,
                        currentResponse = response
                    )
                }
                return GattStatus.SUCCESS
            }

            // If no response is pending, the stored request is processed now; before any write
            // that request is empty. Both buffers are then cleared, so a second read without a new
            // write processes an empty request. Centrals without an entry get CONNECTION_CANCELLED
            // and no bytes.
            override fun onCharacteristicRead(
                bluetoothCentral: BluetoothCentral,
                characteristic: BluetoothGattCharacteristic
            ): ReadResponse =
                connections[bluetoothCentral.address]?.let { state ->
                    val response = state.currentResponse.takeIf { it.isNotEmpty() } ?: run {
                        prepareResponse(bluetoothCentral, state.unlock, state.currentRequest)
                    }
                    // Clearing both buffers makes each stored response readable only once.
                    connections[bluetoothCentral.address] = state.copy(
                        currentRequest = byteArrayOf(),
                        currentResponse = byteArrayOf()
                    )
                    SecureUnlockLogger.log("[t2u-ble] characteristic read response: ${response.toHexString()}")
                    ReadResponse(GattStatus.SUCCESS, response)
                } ?: ReadResponse(GattStatus.CONNECTION_CANCELLED, byteArrayOf())
        }

    /**
     * The service UUID is also put into the advertisement, so centrals can find the device by it.
     */
    private val unlockServiceUuid = UUID.fromString("05938e91-454c-44a8-a3ab-148e2dc33759")
    private val unlockCharacteristicUuid = UUID.fromString("00000002-af61-4a99-828f-3d0cf5ecd183")

    private val service = BluetoothGattService(unlockServiceUuid, SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(
            BluetoothGattCharacteristic(
                unlockCharacteristicUuid,
                PROPERTY_READ or PROPERTY_WRITE,
                PERMISSION_READ or PERMISSION_WRITE
            )
        )
    }

    /**
     * Fastest advertising interval, highest transmit power, connectable, and a timeout of 0, which
     * Android treats as advertising until stopped.
     */
    private val advertiseSettings = AdvertiseSettings.Builder()
        .setAdvertiseMode(ADVERTISE_MODE_LOW_LATENCY)
        .setConnectable(true)
        .setTimeout(0)
        .setTxPowerLevel(ADVERTISE_TX_POWER_HIGH)
        .build()

    /**
     * The advertisement carries the TX power level and the service UUID; the scan response is left
     * empty.
     */
    private val advertiseData = AdvertiseData.Builder()
        .setIncludeTxPowerLevel(true)
        .addServiceUuid(ParcelUuid(unlockServiceUuid))
        .build()

    private val scanResponse = AdvertiseData.Builder().build()

    /**
     * Turns the library's logging flag off by reflection; if that class or field is not present,
     * constructing MotionSense throws.
     */
    init {
        // Prevent internal logging of the library
        Class.forName("com.welie.blessed.Logger").getDeclaredField("enabled").apply {
            isAccessible = true
            // The receiver is null because the field is static.
            setBoolean(null, false)
        }
    }

    /**
     * A NullPointerException while advertising is swallowed silently and any other exception is
     * logged; in both cases isRunning keeps its earlier value.
     */
    override fun start() {
        SecureUnlockLogger.log("[t2u-ble] starting motion sense", DEBUG)
        peripheralManager = BluetoothPeripheralManager(
            context,
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager,
            peripheralManagerCallback
        ).also {
            it.add(service)
        }

        try {
            peripheralManager?.startAdvertising(advertiseSettings, advertiseData, scanResponse)
            isRunning = true
        } catch (e: NullPointerException) {
            // nop
        } catch (e: Exception) {
            SecureUnlockLogger.log("[t2u-ble] can't start advertising: $e", DEBUG)
        }
    }

    /**
     * Both calls are skipped when start has never run; exceptions are handled as in start, and
     * isRunning becomes false in every case.
     */
    override fun stop() {
        SecureUnlockLogger.log("[t2u-ble] stopping motion sense", DEBUG)
        try {
            peripheralManager?.stopAdvertising()
            peripheralManager?.close()
            SecureUnlockLogger.log("[t2u-ble] motion sense stopped", DEBUG)
        } catch (e: NullPointerException) {
            // nop
        } catch (e: Exception) {
            SecureUnlockLogger.log("[t2u-ble] can't stop advertising: $e", DEBUG)
        }
        isRunning = false
    }

    /**
     * Each session reports completed unlocks to the configured callback, tagged with
     * UnlockSource.BLE.
     */
    private fun createSecureUnlock(context: Context) =
        SecureUnlock.with(
            clientId = SecureUnlockConfiguration.clientId,
            context = context,
            loginFetcher = SecureUnlockConfiguration.fetchLoginCallback
        ) { SecureUnlockConfiguration.onUnlockCompleteCallback.invoke(UnlockSource.BLE, it) }

    /**
     * Runs the request on the given session and waits for its bytes with blockingGet. Bad padding,
     * a wrong block size and out-of-range indexes go to the reset path; any other exception
     * propagates to the calling callback.
     */
    private fun prepareResponse(
        bluetoothCentral: BluetoothCentral,
        secureUnlock: SecureUnlock,
        currentRequest: ByteArray
    ): ByteArray = try {
        secureUnlock.handle(currentRequest).blockingGet()
    } catch (e: BadPaddingException) {
        handleFailedCommandWithClearState(bluetoothCentral, e, currentRequest)
    } catch (e: IllegalBlockSizeException) {
        handleFailedCommandWithClearState(bluetoothCentral, e, currentRequest)
    } catch (e: IndexOutOfBoundsException) {
        handleFailedCommandWithClearState(bluetoothCentral, e, currentRequest)
    }

    /**
     * Logs the wrapped cause, drops the central's old entry and replays the same request once on a
     * new session. The new entry stores both request and response, so the following read returns
     * this response without processing again. Example: a write that fails padding on a stale
     * session is retried on a fresh one within the same write.
     */
    private fun handleFailedCommandWithClearState(
        bluetoothCentral: BluetoothCentral,
        e: Exception,
        currentRequest: ByteArray
    ): ByteArray {
        SecureUnlockLogger.log(MotionSenseException(e))
        // discard current client, create new, process current command
        connections.remove(bluetoothCentral.address)
        val unlock = createSecureUnlock(context)
        val response = try {
            unlock.handle(currentRequest).blockingGet()
        } catch (e: IndexOutOfBoundsException) {
            // a malformed command fails on the new client too
            ResponseWrapper.failure(RequestHandler.RESPONSE_ERROR_DEFAULT)
        }
        connections[bluetoothCentral.address] =
            SecureUnlockState(unlock, currentRequest, response)
        return response
    }

    /**
     * Wraps the cause so the logged entry is marked as coming from this class.
     */
    private class MotionSenseException(original: Throwable) : Exception(original)
}
