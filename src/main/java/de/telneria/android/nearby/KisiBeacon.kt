package de.telneria.android.nearby

/**
 * Represents a kisi advertised bluetooth beacon.
 *
 * @param lockId the id of the lock.
 * @param totp the totp the lock advertised and is active at the moment (if available). The default value is '0'.
 */
data class KisiBeacon(val lockId: Long, val totp: Int = 0)
