package de.telneria.android

/**
 * Enum class used for indicating the mode in which the app is going to operate.
 */
enum class Mode {
    SCAN,
    ADVERTISE,
}
