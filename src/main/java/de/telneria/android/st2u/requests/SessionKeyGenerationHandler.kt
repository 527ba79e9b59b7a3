/*
 * Validates the reader's proof in a session key request and derives a new session key. The state
 * must already hold a login and pRand. A mismatched proof is reported through onUnlockComplete. A
 * match returns an HMAC over the reader's random, plus the reader id and key stored in the next
 * state.
 */
package de.telneria.android.st2u.requests

import at.favre.lib.crypto.HKDF

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractByteArray
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.startsWith
import de.telneria.android.st2u.toByteArray

import io.reactivex.rxjava3.core.Single

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class SessionKeyGenerationHandler(private val onUnlockComplete: (UnlockError) -> Unit) : RequestHandler() {

    private val mac: Mac = Mac.getInstance(MAC_ALGO)
    private val hkdf: HKDF = HKDF.fromHmacSha256()

    /**
     * Needs both the command prefix and the exact length, so the fixed ranges below always fit.
     */
    override fun canHandle(state: ScramState, request: ByteArray): Boolean =
        request.startsWith(CMD_SESSION_KEY_GENERATION) && request.size == SESSION_KEY_REQUEST_SIZE

    /**
     * With no login or pRand there is nothing to verify against, so the request fails without
     * calling onUnlockComplete.
     */
    override fun handle(state: ScramState, request: ByteArray): Single<Response> = if (state.login == null || state.pRand == null) {
        Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
    } else {
        Single
            .just(request)
            .map { data ->
                val readerId = data.extractInt(READER_ID_RANGE)
                val rRandom = data.extractByteArray(R_RANDOM_RANGE)
                val rProof = data.extractByteArray(R_PROOF_RANGE)

                val activeUnlockToken = state.login.phoneKey.toByteArray()
                mac.init(SecretKeySpec(activeUnlockToken, MAC_ALGO))
                // The reader proves knowledge of the key by sending the HMAC of pRand
                if (!rProof.contentEquals(mac.doFinal(state.pRand))) {
                    onUnlockComplete(UnlockError.READER_PROOF_VALIDATION)
                    Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT))
                } else {
                    // HKDF uses pRand as salt, the phone key as input key material and the
                    // reader's random as info, and outputs 16 bytes.
                    val newSessionKey = hkdf.extractAndExpand(state.pRand, activeUnlockToken, rRandom, AES_BLOCK_SIZE)
                    // doFinal resets the Mac but keeps its key, so this counter-proof is also
                    // keyed with the phone key.
                    val rProofHmac = mac.doFinal(rRandom)
                    Response.Success(ResponseWrapper.success(rProofHmac), state.copy(readerId = readerId, sessionKey = newSessionKey))
                }
            }
    }

    private companion object {
        const val MAC_ALGO = "HmacSHA256"
        const val SESSION_KEY_REQUEST_SIZE = 54

        /**
         * The bounds mark off 4 bytes of reader id, 16 of reader random and 32 of proof, the
         * HMAC-SHA256 output length, after the 2-byte command.
         */
        val READER_ID_RANGE = 2..6
        val R_RANDOM_RANGE = 6..22
        val R_PROOF_RANGE = 22..54
    }
}
