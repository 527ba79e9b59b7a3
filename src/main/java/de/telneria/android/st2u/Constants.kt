/*
 * Holds the SDK version as a two-byte array shared across the package.
 */
package de.telneria.android.st2u

object Constants {
    val SDK_VERSION = byteArrayOf(0x0,0xE)

}
