/*
 * Answers a two-factor check request by reporting whether the device screen is currently locked.
 * canHandle picks requests by their leading bytes, and handle then reads hasLock and, only if a
 * lock exists, isLocked. Both success replies carry a one-byte payload and the incoming ScramState
 * unchanged. Without a screen lock it replies with a failure and, as a side effect, either ends
 * the unlock with PHONE_LOCK_MISSING or posts a notification.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.startsWith

import io.reactivex.rxjava3.core.Single

internal class TwoFactorAuthenticationHandler(
    private val notificationsManager: IUnlockNotificationsManager,
    private val deviceInfoManager: IDeviceInfoManager,
    private val resourceProvider: IResourceProvider,
    private val onUnlockComplete: (UnlockError)->Unit,
) : RequestHandler() {

    override fun canHandle(state: ScramState, request: ByteArray): Boolean {
        // Only the prefix is checked; the ScramState is ignored, so this matches in any
        // authentication state.
        return request.startsWith(CMD_2FA_CHECK_REQUEST)
    }

    override fun handle(
        state: ScramState,
        request: ByteArray,
    ): Single<Response> {
        // isLocked is subscribed only after hasLock emits true, so no lock-state query runs on
        // devices without a lock.
        return deviceInfoManager.hasLock
            .flatMap { hasLock ->
                if (hasLock) {
                    // Reply 0x00 while the device is locked, 0x01 once it is unlocked
                    deviceInfoManager.isLocked.map { isLocked ->
                        if (isLocked) {
                            // The same state object is returned, so a lock-state reply leaves the
                            // SCRAM state as it was.
                            Response.Success(ResponseWrapper.success(byteArrayOf(0x00)), state)
                        } else {
                            Response.Success(ResponseWrapper.success(byteArrayOf(0x01)), state)
                        }
                    }
                } else {
                    // No screen lock set: fail and ask the user to set one up
                    Single.defer {
                        // Unlike the success replies, the failure carries no ScramState.
                        Single.just(
                            Response.Failure(
                                ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)
                            )
                        )
                    }.doOnSuccess {
                        // onUnlockComplete is called only when notifications are turned off;
                        // otherwise the user is notified and the callback is not invoked here.
                        if (notificationsManager.isTurnedOff) {
                            onUnlockComplete(UnlockError.PHONE_LOCK_MISSING)
                        } else {
                            notificationsManager.send(
                                Notification(
                                    resourceProvider.getString(R.string.set_screen_lock),
                                    resourceProvider.getString(R.string.set_screen_lock_description),
                                    100
                                )
                            )
                        }
                    }
                }
            }
    }

}
