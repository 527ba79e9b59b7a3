/*
 * Answers the offline and online certificate fetch commands with a certificate for the login held
 * in the state. A request exactly equal to the online command gets the login's online certificate
 * at once. Any other matching request asks the remote credentials manager for a certificate, using
 * the login secret and the reader id, and waits at most three seconds. Access denial becomes an
 * access-denied failure response. Any other remote error or a timeout falls back to the online
 * certificate. Both reader id and login must already be set in the state, and each outcome is
 * reported through the unlock callback.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.startsWith
import de.telneria.android.st2u.toByteArray
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

/**
 * Responds to offline and online certificate fetch requests
 * Fetches CERT_ENC
 *
 * Makes the application "knows" CERT_ENC
 *
 * A failed remote fetch (other than access denied) falls back to the online certificate
 */
internal class CertificateEncryptionHandler(
    private val remoteCredentialsManager: IRemoteCredentialsManager,
    private val onUnlockComplete: (UnlockError) -> Unit
) : RequestHandler() {

    /**
     * Internal lookup result, so that access denial can be told apart from certificate bytes
     * before the response is built.
     */
    private sealed class Certificate {
        object AccessDeniedError : Certificate()
        @Suppress("ArrayInDataClass")
        data class Data(val certificate: ByteArray) : Certificate()
    }

    private companion object {
        const val API_REQUEST_TIMEOUT_SECONDS = 3L
    }

    override fun canHandle(state: ScramState, request: ByteArray): Boolean =
        request.startsWith(CMD_OFFLINE_CERT_FETCH) || request.startsWith(CMD_ONLINE_CERT_FETCH)

    override fun handle(state: ScramState, request: ByteArray): Single<Response> {
        return if (state.readerId != null && state.login != null) {
            state.login.run {
                val certificate = if (CMD_ONLINE_CERT_FETCH.contentEquals(request)) {
                    // online fetch succeeds without api requests
                    Single.just<Certificate>(Certificate.Data(onlineCertificate.toByteArray()))
                } else {
                    // Only requests that are not exactly the online command reach this path, which
                    // includes an online command followed by extra bytes, since canHandle accepts
                    // both commands by prefix.
                    remoteCredentialsManager
                        .fetch(secret, state.readerId)
                        .timeout(API_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .map<Certificate> {
                            Certificate.Data(
                                it.certificate.toByteArray()
                            )
                        }
                        .onErrorResumeNext {
                            // Only access denial reports CERTIFICATE_FETCH_DENIED and ends in a
                            // failure response. A timeout or any other error is absorbed here and
                            // served with the online certificate instead.
                            if (it is IRemoteCredentialsManager.AccessDeniedException) {
                                onUnlockComplete(UnlockError.CERTIFICATE_FETCH_DENIED)
                                Single.just<Certificate>(Certificate.AccessDeniedError)
                            } else {
                                Single.just<Certificate>(
                                    Certificate.Data(
                                        state.login.onlineCertificate.toByteArray()
                                    )
                                )
                            }
                        }
                }
                certificate
                    .map {
                        when (it) {
                            is Certificate.AccessDeniedError ->
                                Response.Failure(
                                    ResponseWrapper.failure(
                                        RESPONSE_ERROR_ACCESS_DENIED
                                    )
                                )
                            is Certificate.Data -> {
                                // Reached for both the online and the remote certificate,
                                // including the fallback, so every delivered certificate reports a
                                // completed unlock with no error.
                                onUnlockComplete(UnlockError.NONE)
                                Response.Success(
                                    ResponseWrapper.success(it.certificate),
                                    state
                                )
                            }
                        }
                    }
            }
        } else {
            // Reader id or login is still unset; this path returns a default failure without
            // calling the unlock callback.
            Single.just(
                Response.Failure(
                    ResponseWrapper.failure(
                        RESPONSE_ERROR_DEFAULT
                    )
                )
            )
        }
    }
}
