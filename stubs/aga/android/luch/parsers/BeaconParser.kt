/*
 * Working replacement of Luch's beacon layout parser (aga.android.luch.parsers), which no registry
 * here serves. A layout such as "m:2-3=0215,i:4-19,p:24-24" names byte ranges of the manufacturer
 * data, its 2-byte company id included: m a matcher with its value, i an identifier, p the power.
 */
package aga.android.luch.parsers

import aga.android.luch.Beacon

/** Reads the fields of a layout from manufacturer data, in layout order. */
class BeaconParser internal constructor(private val fields: List<Field>) {
    internal class Field(val range: IntRange, val value: ByteArray?)

    /** The beacon in [data], or null when the data is too short or a matcher differs. */
    internal fun parse(data: ByteArray): Beacon? {
        if (fields.any { it.range.last >= data.size }) return null
        val identifiers = fields.map { data.copyOfRange(it.range.first, it.range.last + 1) }
        val matches = fields.zip(identifiers).all { (field, bytes) -> field.value?.contentEquals(bytes) ?: true }
        return if (matches) Beacon(identifiers) else null
    }
}

object BeaconParserFactory {
    fun createFromLayout(layout: String): BeaconParser = BeaconParser(
        layout.split(",").map { term ->
            val (range, value) = term.substringAfter(":").split("=").let { it[0] to it.getOrNull(1) }
            val (first, last) = range.split("-").map { it.toInt() }
            BeaconParser.Field(first..last, value?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray())
        }
    )
}
