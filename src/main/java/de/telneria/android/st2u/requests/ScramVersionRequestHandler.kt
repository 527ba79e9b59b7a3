/*
 * Answers the exact select command with a success reply carrying the version byte. It returns the
 * state with its session fields cleared.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.toByteArray

import io.reactivex.rxjava3.core.Single

internal class ScramVersionRequestHandler : RequestHandler() {

    /**
     * Matches the whole request, so a request with any extra or missing byte is not handled here.
     */
    override fun canHandle(state: ScramState, request: ByteArray): Boolean = CMD_ISO_SELECT.contentEquals(request)

    // A new ISO select starts a fresh session, so all session data is cleared
    override fun handle(state: ScramState, request: ByteArray): Single<Response> = Single.just(
        Response.Success(
            data = ResponseWrapper.success(SCRAM_VERSION),
            nextState = state.copy(login = null, pRand = null, readerId = null, sessionKey = null)
        )
    )

    private companion object {
        val CMD_ISO_SELECT: ByteArray = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400".toByteArray()
        val SCRAM_VERSION = byteArrayOf(0x05)
    }
}
