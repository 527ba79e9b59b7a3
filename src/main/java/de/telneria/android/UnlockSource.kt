package de.telneria.android

/**
 * Enum class representing unlock source used
 */
enum class UnlockSource {
    NFC,
    BLE,
}
