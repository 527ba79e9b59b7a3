/*
 * Splits a beacon's major and minor values into a lock id and a 10-bit code.
 */
package de.telneria.android.nearby

private const val BEACON_MAJOR_MINOR_SIZE_BITS = 16

private const val LOCK_OTP_SIZE_BITS = 10

internal fun getLockIdBy(major: Int, minor: Int): Long {
    val majorBits = major.toLong().shl(BEACON_MAJOR_MINOR_SIZE_BITS)
    val minorBits = minor.toLong()
    // The low 10 code bits are dropped, so major 1 and minor 1029 give lock id 65.
    return (majorBits or minorBits).shr(LOCK_OTP_SIZE_BITS)
}

internal fun getTotp(minor: Int): Int = minor.and(1.shl(LOCK_OTP_SIZE_BITS).dec())
