/*
 * Working replacement of the members of BLESSED (com.welie.blessed) that MotionSense calls, which no
 * registry here serves: a GATT server over Android's BluetoothManager.openGattServer that
 * advertises through the adapter's BluetoothLeAdvertiser and hands each central's events to a
 * BluetoothPeripheralManagerCallback.
 */
package com.welie.blessed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.util.Log

/** ATT status values, as a central receives them. */
enum class GattStatus(val value: Int) {
    SUCCESS(0x00),
    INVALID_OFFSET(0x07),
    CONNECTION_CANCELLED(0x100),
}

/** A connected central, known by its address. */
class BluetoothCentral(device: BluetoothDevice) {
    val address: String = device.address
}

/** The answer to a read: its status and the whole value. */
class ReadResponse(val status: GattStatus, val value: ByteArray)

/** Receives the peripheral's events; a write is accepted and a read is empty unless overridden. */
abstract class BluetoothPeripheralManagerCallback {
    open fun onCentralConnected(bluetoothCentral: BluetoothCentral) {}

    open fun onCentralDisconnected(bluetoothCentral: BluetoothCentral) {}

    open fun onCharacteristicWrite(
        bluetoothCentral: BluetoothCentral,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ): GattStatus = GattStatus.SUCCESS

    open fun onCharacteristicRead(
        bluetoothCentral: BluetoothCentral,
        characteristic: BluetoothGattCharacteristic
    ): ReadResponse = ReadResponse(GattStatus.SUCCESS, byteArrayOf())
}

/** The library's own log, on while [enabled]. */
object Logger {
    private var enabled = true

    fun d(message: String) {
        if (enabled) Log.d("blessed", message)
    }
}

class BluetoothPeripheralManager(
    context: Context,
    private val bluetoothManager: BluetoothManager,
    private val callback: BluetoothPeripheralManagerCallback
) {
    // the value of a read that started at offset 0, for the long read's next offsets, by central
    private val readValues = mutableMapOf<String, ByteArray>()

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Logger.d("central ${device.address} state $newState, status $status")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> callback.onCentralConnected(BluetoothCentral(device))
                BluetoothProfile.STATE_DISCONNECTED -> {
                    readValues.remove(device.address)
                    callback.onCentralDisconnected(BluetoothCentral(device))
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            val status = callback.onCharacteristicWrite(BluetoothCentral(device), characteristic, value)
            if (responseNeeded) gattServer?.sendResponse(device, requestId, status.value, offset, value)
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            val response = if (offset == 0) {
                callback.onCharacteristicRead(BluetoothCentral(device), characteristic)
                    .also { readValues[device.address] = it.value }
            } else {
                ReadResponse(GattStatus.SUCCESS, readValues[device.address] ?: byteArrayOf())
            }
            val status = if (offset > response.value.size) GattStatus.INVALID_OFFSET else response.status
            val value = if (status == GattStatus.SUCCESS) response.value.copyOfRange(offset, response.value.size) else null
            gattServer?.sendResponse(device, requestId, status.value, offset, value)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = Logger.d("advertising started")

        override fun onStartFailure(errorCode: Int) = Logger.d("advertising failed: $errorCode")
    }

    private val gattServer: BluetoothGattServer? = bluetoothManager.openGattServer(context, gattServerCallback)

    fun add(service: BluetoothGattService): Boolean = gattServer?.addService(service) ?: false

    fun startAdvertising(settings: AdvertiseSettings, advertiseData: AdvertiseData, scanResponse: AdvertiseData) {
        bluetoothManager.adapter.bluetoothLeAdvertiser
            .startAdvertising(settings, advertiseData, scanResponse, advertiseCallback)
    }

    fun stopAdvertising() {
        bluetoothManager.adapter.bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
    }

    fun close() {
        gattServer?.close()
    }
}
