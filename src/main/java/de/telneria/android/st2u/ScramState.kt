package de.telneria.android.st2u

/**
 * Holds the state of an ongoing unlock session.
 */
data class ScramState(
        val clientId: Int = DEFAULT_CLIENT_ID,
        val login: Login? = null,
        val pRand: ByteArray? = null,
        val readerId: Int? = null,
        val sessionKey: ByteArray? = null
)
