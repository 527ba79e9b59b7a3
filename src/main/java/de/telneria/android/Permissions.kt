package de.telneria.android

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.annotation.RequiresApi

/**
 * Checks if the application is granted required permissions
 * for device access depending on OS version:
 *
 * For devices below [Build.VERSION_CODES.S]:
 * - [Manifest.permission.ACCESS_FINE_LOCATION]
 *
 * For devices higher or equal [Build.VERSION_CODES.S]:
 * - Depending on [mode]:
 *         [Mode.SCAN]: [Manifest.permission.BLUETOOTH_SCAN]
 *         [Mode.ADVERTISE]: [Manifest.permission.BLUETOOTH_SCAN] +
 *                           [Manifest.permission.BLUETOOTH_ADVERTISE]
 * - Always:
 *         [Manifest.permission.BLUETOOTH_CONNECT]
 *
 * @receiver Context for Android system calls.
 * @param mode Scan or advertising operation mode.
 *
 * @return If all required permissions are granted.
 */
internal fun Context.hasBleDeviceAccessPermissions(mode: Mode = Mode.SCAN): Boolean {
    // The ChecksSdkIntAtLeast check lets lint accept the API 31 call below; older devices check
    // only fine location.
    return if (requiresBluetoothPermissions()) {
        hasBluetoothPermissions(this, mode)
    } else {
        hasPlainLocationPermission(this)
    }
}

/**
 * @receiver Context for Android system calls.
 *
 * @return If the app has unrestricted battery usage
 */
fun Context.hasUnrestrictedBatteryUsage(): Boolean {
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    val isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
    // isBackgroundRestricted exists only from API 28 (P), so older devices are treated as not
    // background restricted and only the optimization flag decides.
    val isBackgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        activityManager.isBackgroundRestricted
    } else {
        false
    }

    // Both flags go to BatteryUsage.get, and only its Unrestricted result counts as true.
    return BatteryUsage.get(isIgnoringOptimizations, isBackgroundRestricted) == BatteryUsage.Unrestricted
}

/**
 * From API [Build.VERSION_CODES.S] on it's required to request and use the following permissions:
 * - [Manifest.permission.BLUETOOTH_SCAN]
 * - [Manifest.permission.BLUETOOTH_ADVERTISE]
 * - [Manifest.permission.BLUETOOTH_CONNECT]
 *
 * @return Information whether needed permissions to access Bluetooth should be requested.
 */
@ChecksSdkIntAtLeast(api = 31)
private fun requiresBluetoothPermissions(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * For requirements check [requiresBluetoothPermissions].
 *
 * @return If app is granted needed permissions to access Bluetooth.
 */
@RequiresApi(31)
private fun hasBluetoothPermissions(context: Context, mode: Mode): Boolean {
    // CONNECT and SCAN are needed in every mode, so both are checked before the mode is looked at.
    val areBluetoothConnectAndScanGranted =
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED

    // Any mode other than SCAN also needs BLUETOOTH_ADVERTISE, on top of CONNECT and SCAN.
    return if (mode == Mode.SCAN) {
        areBluetoothConnectAndScanGranted
    } else {
        areBluetoothConnectAndScanGranted &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) ==
                PackageManager.PERMISSION_GRANTED
    }
}

/**
 * @return If app is granted [Manifest.permission.ACCESS_FINE_LOCATION] permission.
 * Needed to access Bluetooth devices [BluetoothDevice] on devices below API 31.
 */
private fun hasPlainLocationPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
