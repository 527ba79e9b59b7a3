/*
 * Runs the unlock exchange as a state machine. Each incoming command goes to the first of four
 * request handlers that accepts the current ScramState, and that handler's response bytes are
 * returned as a Single. A successful response carries the next state, which replaces the stored
 * one, so commands must arrive in the order the handlers expect. The internal constructor lets
 * every collaborator and generator be supplied directly.
 */
package de.telneria.android.st2u

import android.content.Context

import de.telneria.android.st2u.device.DeviceInfoManager
import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.device.RemoteCredentialsManager
import de.telneria.android.st2u.device.ResourceProvider
import de.telneria.android.st2u.device.UnlockNotificationsManager
import de.telneria.android.st2u.requests.PRandGenerationHandler
import de.telneria.android.st2u.requests.RANDOM
import de.telneria.android.st2u.requests.RequestHandler
import de.telneria.android.st2u.requests.ScramVersionRequestHandler
import de.telneria.android.st2u.requests.SecureChannelCommunicationHandler
import de.telneria.android.st2u.requests.SessionKeyGenerationHandler

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

/**
 * Used to automatically unlock doors.
 * Incoming commands are handled by [handle]
 */
class SecureUnlock internal constructor(
    clientId: Int = DEFAULT_CLIENT_ID,
    notificationsManager: IUnlockNotificationsManager,
    deviceInfoManager: IDeviceInfoManager,
    resourceProvider: IResourceProvider,
    remoteCredentialsManager: IRemoteCredentialsManager,
    loginFetcher : ((clientId: Int) -> Maybe<Login>),
    pRandomGenerator: ((size: Int) -> ByteArray) = { _: Int -> RANDOM.nextBytes(16) },
    ivGenerator: ((size: Int) -> ByteArray) = { _: Int -> RANDOM.nextBytes(16) },
    private val onUnlockComplete: (UnlockError) -> Unit
) : ISecureUnlock {
    companion object {
        /**
         * Builds an instance whose device collaborators all wrap the given Context, and keeps the
         * constructor defaults for the random and IV generators.
         */
        fun with(clientId: Int, context: Context, loginFetcher: (Int) -> Maybe<Login>, onUnlockComplete: (UnlockError) -> Unit): SecureUnlock {
            return SecureUnlock(
                clientId = clientId,
                notificationsManager = UnlockNotificationsManager(context),
                deviceInfoManager = DeviceInfoManager(context),
                resourceProvider = ResourceProvider(context),
                remoteCredentialsManager = RemoteCredentialsManager(),
                loginFetcher = loginFetcher,
                onUnlockComplete = onUnlockComplete,
            )
        }
    }

    // Mutable protocol state that starts from the given client id; only handle replaces it, after
    // a successful response.
    private var state = ScramState(clientId = clientId)

    // setOf keeps insertion order, so handle checks these handlers in this sequence and the first
    // match wins. A null client id from the P-random handler falls back to DEFAULT_CLIENT_ID.
    private val requestHandlers = setOf(
        ScramVersionRequestHandler(),
        PRandGenerationHandler(
            pRandomGenerator = pRandomGenerator,
            localLoginFetcher = { loginFetcher(it ?: DEFAULT_CLIENT_ID) },
            onUnlockComplete = onUnlockComplete
        ),
        SessionKeyGenerationHandler(onUnlockComplete),
        SecureChannelCommunicationHandler(
            notificationsManager,
            deviceInfoManager,
            resourceProvider,
            remoteCredentialsManager,
            onUnlockComplete,
            ivGenerator
        )
    )

    override fun handle(command: ByteArray): Single<ByteArray> {
        // If no handler accepts the command, a failure response with the default error code is
        // returned. A response that is not Success still returns its data but leaves the state
        // unchanged.
        return requestHandlers.find { it.canHandle(state, command) }
            ?.handle(state, command)
            ?.doOnSuccess { if (it is RequestHandler.Response.Success) state = it.nextState }
            ?.map { it.data }
            ?: Single.just(ResponseWrapper.failure(RequestHandler.RESPONSE_ERROR_DEFAULT))
    }
}
