/*
 * Builds responses by prefixing a payload with a one-byte status flag, returning a new array one
 * byte longer.
 */
package de.telneria.android.st2u

object ResponseWrapper {
    private const val SUCCESS: Byte = 0x00
    private const val FAILURE: Byte = 0x01
    /**
     * Example: a 3-byte payload yields 4 bytes, with the flag at index 0 and the payload at
     * indices 1 to 3.
     */
    fun success(payload: ByteArray): ByteArray = ByteArray(payload.size+1).also {
        it[0] = SUCCESS
        payload.copyInto(it,1)
    }
    fun failure(payload: ByteArray): ByteArray = ByteArray(payload.size+1).also {
        it[0] = FAILURE
        payload.copyInto(it,1)
    }
}
