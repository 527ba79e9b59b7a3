/*
 * Declares fetching an offline certificate from a secret and beacon id, plus the failure types
 * callers can distinguish.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.OfflineCertificate

import io.reactivex.rxjava3.core.Single

interface IRemoteCredentialsManager {
    fun fetch(secret: String, beaconId: Int): Single<OfflineCertificate>

    class AccessDeniedException : Exception()
    class InvalidApiKeyException : Exception()
    class UnexpectedException : Exception()
}
