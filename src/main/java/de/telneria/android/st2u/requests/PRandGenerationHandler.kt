/*
 * Answers the P_RAND generation command by looking up a local login and returning a fixed-size
 * payload of client id, SDK version, login id and 16 fresh random bytes. The optional org id after
 * the command selects the login, and a bare command passes null to the fetcher. The payload is
 * filled in stages through chained let blocks. Each stage carries the partly filled array paired
 * with the login id bytes, and later with the Login itself. On success the state is replaced by
 * one holding that login and P_RAND. If no login is found or the fetch fails, the callback gets
 * LOCAL_LOGIN_MISSING and a wrong-org-id failure is returned.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.Constants
import de.telneria.android.st2u.Login
import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.extractInt
import de.telneria.android.st2u.nextBytes
import de.telneria.android.st2u.startsWith
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.nio.ByteBuffer

/**
 * Responds to the P_RAND generation request, optionally followed by `<org-id:4>`
 * Generates P_CLIENT 16 byte random number
 *
 * Makes the application "knows":
 * P_CLIENT
 */
internal class PRandGenerationHandler(
    private val pRandomGenerator: (Int) -> ByteArray = { RANDOM.nextBytes(16) },
    private val localLoginFetcher: (Int?) -> Maybe<Login>,
    private val onUnlockComplete: (UnlockError) -> Unit
) : RequestHandler() {

    private companion object {
        const val LOGIN_ID_BYTE_SIZE = 4
        const val CLIENT_ID_BYTE_SIZE = 2

        /**
         * The offsets used below follow this layout. For example, with a 3-byte SDK version the
         * client id sits at 0–1, the version at 2–4, the login id at 5–8 and P_RAND at 9–24, 25
         * bytes in all.
         */
        val SUCCESS_RESPONSE_SIZE =
            CLIENT_ID_BYTE_SIZE + Constants.SDK_VERSION.size + LOGIN_ID_BYTE_SIZE + 16 // random bytes
    }

    override fun canHandle(state: ScramState, request: ByteArray): Boolean =
        request.startsWith(CMD_PRAND_GENERATION)

    /**
     * * Generates P_RAND
     * * Returns [SUCCESS_RESPONSE_SIZE]-length successful response (client_id:2 sdk_version login_id:4 P_RAND:16)
     * * Updates ScramState with the login and P_RAND
     */
    override fun handle(state: ScramState, request: ByteArray): Single<Response> =
        localLoginFetcher(extractOrgId(request))
            .flatMap {
                (ByteArray(SUCCESS_RESPONSE_SIZE) to (ByteBuffer.allocate(LOGIN_ID_BYTE_SIZE).putInt(
                    it.id
                ).array())).let { responseAndLoginId ->
                    responseAndLoginId.first.apply {
                        // The client id is written big-endian into four bytes, and only bytes 2
                        // and 3 land at offsets 0 and 1. A client id of 0x00012345 therefore
                        // yields 0x23 0x45, and the higher bits are dropped.
                        ByteBuffer.allocate(Int.SIZE_BYTES).putInt(
                            state.clientId
                        ).array()
                            .let { clientIdBytes ->
                                // only the two low-order bytes of the client id
                                clientIdBytes.copyInto(
                                    this,
                                    startIndex = Int.SIZE_BYTES - CLIENT_ID_BYTE_SIZE,
                                    endIndex = Int.SIZE_BYTES
                                )
                            }
                    } to responseAndLoginId.second
                }.let { responseAndLoginId ->
                    responseAndLoginId.first.apply {
                        // The SDK version is placed directly after the two client id bytes, at
                        // offset 2.
                        Constants.SDK_VERSION.copyInto(
                            this,
                            CLIENT_ID_BYTE_SIZE
                        )
                    } to responseAndLoginId.second
                }.let { responseAndLoginId ->
                    responseAndLoginId.first.apply {
                        // The big-endian login id goes right after the version. The pair's second
                        // element then switches from these bytes to the Login from flatMap, which
                        // the state copy below needs.
                        responseAndLoginId.second.copyInto(
                            this,
                            CLIENT_ID_BYTE_SIZE + Constants.SDK_VERSION.size
                        )
                    } to it
                }.let {
                    // The same P_RAND array fills the response tail and is stored in the new
                    // state. The default generator ignores its argument and draws 16 bytes from
                    // the shared SecureRandom.
                    pRandomGenerator(16).let { pRand ->
                        Maybe.just<Response>(
                            Response.Success(
                                ResponseWrapper.success(it.first.apply {
                                    pRand.copyInto(
                                        this,
                                        CLIENT_ID_BYTE_SIZE + Constants.SDK_VERSION.size + LOGIN_ID_BYTE_SIZE
                                    )
                                }),
                                // keeps the client id, sets login and P_RAND, clears the remaining fields
                                state.copy(
                                    state.clientId,
                                    it.second,
                                    pRand,
                                    null,
                                    null
                                )
                            )
                        )
                    }
                }
            }
            .toSingle()
            .onErrorResumeNext {
                // Also reached when the fetcher completes empty, because toSingle turns a missing
                // login into an error.
                onUnlockComplete(UnlockError.LOCAL_LOGIN_MISSING)
                Single.just<Response>(
                    Response.Failure(
                        ResponseWrapper.failure(
                            RESPONSE_ERROR_WRONG_ORG_ID
                        )
                    )
                )
            }

    // Returns null for a request equal to the bare command. Otherwise it reads the four bytes at
    // indices 2 through 5, right after the two-byte command prefix, as the org id passed to the
    // login fetcher.
    private fun extractOrgId(request: ByteArray): Int? = with(request) {
        when {
            contentEquals(CMD_PRAND_GENERATION) -> {
                null
            }
            else -> {
                this.extractInt(2..2 + LOGIN_ID_BYTE_SIZE - 1)
            }
        }
    }
}
