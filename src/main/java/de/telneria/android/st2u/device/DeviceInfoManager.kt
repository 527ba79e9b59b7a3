package de.telneria.android.st2u.device

import android.app.KeyguardManager
import android.content.Context

import io.reactivex.rxjava3.core.Single

/**
 * Reads the lock screen state from the [KeyguardManager].
 */
class DeviceInfoManager(context: Context) : IDeviceInfoManager {
    private val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /** Whether the device is locked at the moment */
    override val isLocked: Single<Boolean>
        get() = Single.fromCallable { keyguardManager.isDeviceLocked }

    /** Whether a secure lock screen (PIN, pattern or password) is set */
    override val hasLock: Single<Boolean>
        get() = Single.fromCallable { keyguardManager.isDeviceSecure }
}
