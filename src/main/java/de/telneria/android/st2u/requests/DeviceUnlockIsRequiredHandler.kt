/*
 * Answers device unlock requests with an access-denied failure. As a side effect it either reports
 * PHONE_LOCKED through the callback or posts a notification asking the user to unlock. Neither
 * method reads the ScramState argument.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.startsWith
import io.reactivex.rxjava3.core.Single

/**
 * Responds to the device unlock request with an access denied failure
 * Shows notification to unlock device, or reports PHONE_LOCKED if notifications are turned off
 */
internal class DeviceUnlockIsRequiredHandler(
    private val notificationsManager: IUnlockNotificationsManager,
    private val resourceProvider: IResourceProvider,
    private val onUnlockComplete: (UnlockError) -> Unit
) : RequestHandler() {

    /**
     * Matches on the request prefix only, so any bytes after the command are ignored.
     */
    override fun canHandle(state: ScramState, request: ByteArray): Boolean =
        request.startsWith(CMD_DEVICE_UNLOCK_REQUEST)

    override fun handle(state: ScramState, request: ByteArray): Single<Response> {
        // When notifications are turned off the user cannot be prompted, so the unlock finishes at
        // once as PHONE_LOCKED; otherwise the callback is not called here.
        if (notificationsManager.isTurnedOff) {
            onUnlockComplete(UnlockError.PHONE_LOCKED)
        } else {
            // The notificationId is fixed at 100, so every request posts under the same id.
            notificationsManager.send(
                Notification(
                    title = resourceProvider.getString(R.string.unlock_device),
                    message = resourceProvider.getString(R.string.unlock_device_description),
                    notificationId = 100
                )
            )
        }

        // always access denied
        return Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_ACCESS_DENIED)))
    }

}
