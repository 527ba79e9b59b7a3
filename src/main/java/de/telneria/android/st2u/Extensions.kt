/*
 * Provides byte-array helpers for hex conversion, random bytes, prefix checks and slicing by index
 * range.
 */
package de.telneria.android.st2u

import java.nio.ByteBuffer
import java.security.SecureRandom

fun ByteArray.toHexString():String = joinToString(separator = "") { "%02x".format(it) }
fun String.toByteArray():ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun SecureRandom.nextBytes(size: Int): ByteArray = ByteArray(size).apply { nextBytes(this) }

fun ByteArray.startsWith(other: ByteArray): Boolean {
    if(other.size > this.size) return false
    return (0 until minOf(this.size,other.size)).all {
        this[it] == other[it]
    }
}

/**
 * Reads an Int from this starting at [range.first] and ending with [range.last]
 */
fun ByteArray.extractInt(range: IntRange):Int = ByteBuffer.wrap(this,range.first,range.last-range.first+1).int

/**
 * The end of the range is exclusive here: 2..5 copies indices 2 to 4 into 3 bytes, whereas
 * extractInt reads 2..5 inclusively as 4 bytes.
 */
fun ByteArray.extractByteArray(range: IntRange):ByteArray = ByteArray(range.last-range.first).also {
    this.copyInto(it,0,range.first,range.last)
}
