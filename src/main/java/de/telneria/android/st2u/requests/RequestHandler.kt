/*
 * Defines the contract for handlers of incoming command bytes: canHandle picks a handler for the
 * current ScramState and request, and handle asynchronously yields the reply bytes. Shared error
 * codes and two-byte command prefixes live here.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ScramState

import io.reactivex.rxjava3.core.Single

abstract class RequestHandler {

    /**
     * Only Success carries a next state. Failure holds the reply bytes alone.
     */
    sealed class Response(open val data: ByteArray) {
        data class Success(override val data: ByteArray, val nextState: ScramState) : Response(data)
        data class Failure(override val data: ByteArray) : Response(data)
    }

    abstract fun canHandle(state: ScramState, request: ByteArray): Boolean

    abstract fun handle(state: ScramState, request: ByteArray): Single<Response>

    companion object {
        // The derived session key is this many bytes long.
        const val AES_BLOCK_SIZE = 16

        val RESPONSE_ERROR_DEFAULT = byteArrayOf(0x01)
        val RESPONSE_ERROR_ACCESS_DENIED = byteArrayOf(0x04)
        val RESPONSE_ERROR_WRONG_ORG_ID = byteArrayOf(0x05)

        val CMD_PRAND_GENERATION = byteArrayOf(0x00, 0x30)
        val CMD_SESSION_KEY_GENERATION = byteArrayOf(0x00, 0x31)
        val CMD_2FA_CHECK_REQUEST = byteArrayOf(0x00, 0x32)
        val CMD_DEVICE_UNLOCK_REQUEST = byteArrayOf(0x00, 0x33)
        val CMD_ONLINE_CERT_FETCH = byteArrayOf(0x00, 0x34)
        val CMD_OFFLINE_CERT_FETCH = byteArrayOf(0x00, 0x35)
    }
}
