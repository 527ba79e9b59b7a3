/*
 * Runs as an NFC card-emulation service that hands each APDU from a reader to a SecureUnlock
 * instance built in onCreate and answers asynchronously. processCommandApdu subscribes to the
 * Single returned by handle and returns null at once. The observer then sends either the response
 * or null through sendResponseApdu. onDeactivated disposes the pending subscription when the link
 * drops or another AID is selected.
 */
package de.telneria.android.service.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.SecureUnlockLogger
import de.telneria.android.UnlockSource
import de.telneria.android.st2u.SecureUnlock
import de.telneria.android.st2u.toHexString
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.observers.DisposableSingleObserver

/**
 * [HostApduService] that answers the APDU commands of a reader in the NFC field of the
 * smartphone. Responses are sent asynchronously via [sendResponseApdu].
 */
class SecureUnlockNfcService : HostApduService() {

    /**
     * Assigned in onCreate, which the service lifecycle runs before any APDU callback.
     */
    private lateinit var secureUnlock: SecureUnlock
    /**
     * Holds only the subscription of the most recent command, so that onDeactivated can cancel it.
     */
    private var disposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        SecureUnlockLogger.log("[t2u-nfc] unlock service created")

        // Unlock events are reported to the configuration tagged with UnlockSource.NFC.
        secureUnlock = SecureUnlock.with(
            clientId = SecureUnlockConfiguration.clientId,
            context = application,
            loginFetcher = { SecureUnlockConfiguration.fetchLoginCallback(it) },
            onUnlockComplete = { unlockEvent ->
                SecureUnlockConfiguration.onUnlockCompleteCallback(UnlockSource.NFC, unlockEvent)
            }
        )
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        SecureUnlockLogger.log("[t2u-nfc] incoming apdu: ${commandApdu.toHexString()}")

        // deferred, so that a command that fails at once reaches onError too
        disposable = Single.defer { secureUnlock.handle(commandApdu) }
            .subscribeWith(object : DisposableSingleObserver<ByteArray>() {
                override fun onSuccess(response: ByteArray) {
                    SecureUnlockLogger.log("[t2u-nfc] outgoing apdu: ${response.toHexString()}")
                    sendResponseApdu(response)
                }

                override fun onError(e: Throwable) {
                    SecureUnlockLogger.log(e)
                    // Logs the failure and passes null instead of a response APDU.
                    sendResponseApdu(null)
                }
            })
        // The response is delivered later through sendResponseApdu
        return null
    }

    override fun onDeactivated(reason: Int) {
        // Only DEACTIVATION_LINK_LOSS is told apart, and every other reason is logged as an AID
        // change.
        val deactivationMsg = when (reason) {
            DEACTIVATION_LINK_LOSS -> "NFC link is lost"
            else -> "different AID is selected"
        }
        SecureUnlockLogger.log("[t2u-nfc] unlock service deactivated: $deactivationMsg")
        // Cancels handling that is still running, so its result is not delivered after
        // deactivation.
        disposable?.dispose()
        disposable = null
    }

}
