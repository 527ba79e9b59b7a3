/*
 * Works as a request handler for the stage after a session key exists. Each incoming request is
 * decrypted with that key and passed to the first inner handler that accepts the plaintext, and
 * the reply is encrypted the same way. Inner handlers see only plaintext and the shared
 * ScramState. If no inner handler matches, the completion callback is told about an unexpected
 * command, and an encrypted default error reply is still returned.
 */
package de.telneria.android.st2u.requests

import de.telneria.android.st2u.ResponseWrapper
import de.telneria.android.st2u.ScramState
import de.telneria.android.st2u.UnlockError
import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import de.telneria.android.st2u.nextBytes

import io.reactivex.rxjava3.core.Single

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class SecureChannelCommunicationHandler(
    private val ivGenerator: (Int) -> ByteArray,
    private val onUnlockComplete: (UnlockError) -> Unit,
    private val encryptedCommandHandlers: Set<RequestHandler>,
) : RequestHandler() {

    constructor(
        notificationsManager: IUnlockNotificationsManager,
        deviceInfoManager: IDeviceInfoManager,
        resourceProvider: IResourceProvider,
        remoteCredentialsManager: IRemoteCredentialsManager,
        onUnlockComplete: (UnlockError) -> Unit,
        ivGenerator: (Int) -> ByteArray = { RANDOM.nextBytes(AES_BLOCK_SIZE) },
    ) : this(
        ivGenerator = ivGenerator,
        onUnlockComplete = onUnlockComplete,
        encryptedCommandHandlers = setOf(
            DeviceUnlockIsRequiredHandler(notificationsManager, resourceProvider, onUnlockComplete),
            TwoFactorAuthenticationHandler(notificationsManager, deviceInfoManager, resourceProvider, onUnlockComplete),
            CertificateEncryptionHandler(remoteCredentialsManager, onUnlockComplete)
        )
    )

    /**
     * The handler is chosen only when the session key is exactly one AES block long. A missing key
     * gives null, which never equals the size, so the handler declines.
     */
    override fun canHandle(state: ScramState, request: ByteArray): Boolean = state.sessionKey?.size == AES_BLOCK_SIZE

    override fun handle(state: ScramState, request: ByteArray): Single<Response> {
        // An empty request is treated as a 2FA check request
        val data = if (request.isNotEmpty()) decrypt(state, request) else CMD_2FA_CHECK_REQUEST
        // Set iteration order decides precedence, so if several inner handlers would accept the
        // same data, the first one wins.
        val handler = encryptedCommandHandlers.firstOrNull { it.canHandle(state, data) }
        return if (handler != null) {
            handler.handle(state, data)
        } else {
            onUnlockComplete(UnlockError.UNEXPECTED_COMMAND)
            Single.just(Response.Failure(ResponseWrapper.failure(RESPONSE_ERROR_DEFAULT)))
        }.map { unencryptedResponse ->
            val encryptedData = encrypt(state, unencryptedResponse.data)
            // Every reply, including the unexpected-command one, leaves as Success carrying the
            // same state object that was passed in.
            Response.Success(encryptedData, state)
        }
    }

    // Output is the IV followed by the AES/CBC cipher text
    private fun encrypt(state: ScramState, data: ByteArray): ByteArray {
        val sessionKey = requireNotNull(state.sessionKey)
        // A fresh IV for each reply means identical plaintexts produce different cipher texts.
        val iv = ivGenerator(AES_BLOCK_SIZE)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }.let { cipherText ->
            ByteArray(iv.size + cipherText.size).apply {
                // The two copies fill disjoint ranges, so their order does not affect the result.
                cipherText.copyInto(this, iv.size)
                iv.copyInto(this)
            }
        }
    }

    // Input is expected as the IV followed by the AES/CBC cipher text
    private fun decrypt(state: ScramState, data: ByteArray): ByteArray {
        val sessionKey = requireNotNull(state.sessionKey)
        val iv = ByteArray(AES_BLOCK_SIZE).apply { data.copyInto(this, endIndex = AES_BLOCK_SIZE) }
        // With a 16-byte block, a 48-byte request splits into a 16-byte IV and 32 bytes of cipher
        // text. A non-empty request shorter than one block throws while the IV is being copied.
        val cipherText = ByteArray(data.size - AES_BLOCK_SIZE).apply {
            data.copyInto(this, startIndex = AES_BLOCK_SIZE)
        }
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv))
            // A padding check failure throws directly out of handle, before any Single is created.
            doFinal(cipherText)
        }
    }
}
