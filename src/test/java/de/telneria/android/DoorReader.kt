package de.telneria.android

import java.nio.ByteBuffer
import java.util.HexFormat
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun hex(text: String): ByteArray = HexFormat.of().parseHex(text)

fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)

fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

/**
 * Plays the door reader of the unlock protocol over a transport that carries one request to its
 * answer: it proves the phone key, derives the session key itself and talks AES-CBC with it.
 */
class DoorReader(private val phoneKey: ByteArray, private val transport: (ByteArray) -> ByteArray) {
    lateinit var pRand: ByteArray
    lateinit var sessionKey: ByteArray
    /**
     * Fixed rather than random, so that expected answers and derived keys are the same on every
     * run.
     */
    val rRandom = ByteArray(16) { (it * 7).toByte() }

    fun send(request: String): ByteArray = transport(hex(request))

    /** ISO select, P_RAND and the session key request with [proof]; returns the last answer. */
    fun open(readerId: Int = 42, proof: (ByteArray) -> ByteArray = { hmac(phoneKey, it) }): ByteArray {
        check(hex(send(SELECT)) == "0005")
        // The first 9 bytes of the answer are a header that the tests compare on their own; P_RAND
        // is the 16 bytes after it.
        pRand = send("0030").copyOfRange(9, 25)
        // HKDF-SHA256: extract with P_RAND as salt, expand with rRandom as info
        sessionKey = hmac(hmac(pRand, phoneKey), rRandom + 1).copyOf(16)
        // The reader id goes as 4 big-endian bytes, so 42 gives 0000002a, followed by rRandom and
        // the proof over P_RAND.
        return transport(hex("0031") + ByteBuffer.allocate(4).putInt(readerId).array() + rRandom + proof(pRand))
    }

    /** Sends [request] encrypted with the session key and decrypts the answer. */
    fun secure(request: String, iv: ByteArray = ByteArray(16) { 9 }): ByteArray {
        val answer = transport(iv + aes(Cipher.ENCRYPT_MODE, iv, hex(request)))
        // The answer carries its own IV in its first 16 bytes, followed by the ciphertext.
        return aes(Cipher.DECRYPT_MODE, answer.copyOf(16), answer.copyOfRange(16, answer.size))
    }

    fun aes(mode: Int, iv: ByteArray, data: ByteArray, padding: String = "PKCS5Padding"): ByteArray =
        Cipher.getInstance("AES/CBC/$padding").run {
            init(mode, SecretKeySpec(sessionKey, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    companion object {
        const val SELECT = "00A4040010ADEDE7BC6D81C8938523ED7142EA1FA400"
    }
}
