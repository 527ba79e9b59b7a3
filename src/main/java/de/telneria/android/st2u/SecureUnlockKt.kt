@file:JvmName("SecureUnlockKt")

package de.telneria.android.st2u

/**
 * clientId identifies for which client the session is intended
 */
internal const val DEFAULT_CLIENT_ID = 0
