/*
 * Logs each peripheral event at debug level with the central's address, adding the characteristic
 * UUID for reads and writes. For reads and writes it then returns the base callback's answer
 * unchanged.
 */
package de.telneria.android.service.ble.unlock

import android.bluetooth.BluetoothGattCharacteristic
import com.welie.blessed.BluetoothCentral
import com.welie.blessed.BluetoothPeripheralManagerCallback
import com.welie.blessed.GattStatus
import com.welie.blessed.ReadResponse
import de.telneria.android.SecureUnlockLogger
import de.telneria.android.SecureUnlockLogger.Logger.Priority.DEBUG

/**
 * Peripheral callback that logs each event through [SecureUnlockLogger].
 */
abstract class LoggablePeripheralManagerCallback : BluetoothPeripheralManagerCallback() {

    /**
     * A subclass that overrides this and does not call super loses the log line.
     */
    override fun onCentralConnected(bluetoothCentral: BluetoothCentral) {
        SecureUnlockLogger.log("[t2u-ble] onCentralConnected: ${bluetoothCentral.address}", DEBUG)
    }

    override fun onCentralDisconnected(bluetoothCentral: BluetoothCentral) {
        SecureUnlockLogger.log("[t2u-ble] onCentralDisconnected: ${bluetoothCentral.address}", DEBUG)
    }

    override fun onCharacteristicWrite(
        bluetoothCentral: BluetoothCentral,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ): GattStatus {
        // Only the address and UUID are logged, never the written bytes.
        SecureUnlockLogger.log("[t2u-ble] onCharacteristicWrite: ${bluetoothCentral.address} ${characteristic.uuid}", DEBUG)
        // Returns the base class's status, so the write outcome does not change.
        return super.onCharacteristicWrite(bluetoothCentral, characteristic, value)
    }

    override fun onCharacteristicRead(
        bluetoothCentral: BluetoothCentral,
        characteristic: BluetoothGattCharacteristic
    ): ReadResponse {
        SecureUnlockLogger.log("[t2u-ble] onCharacteristicRead: ${bluetoothCentral.address} ${characteristic.uuid}", DEBUG)
        // Returns the base class's response as it is.
        return super.onCharacteristicRead(bluetoothCentral, characteristic)
    }
}
