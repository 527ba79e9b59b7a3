/*
 * Declares a start and stop contract for Motion Sense implementations.
 */
package de.telneria.android.service.ble.unlock

interface IMotionSense {
    fun start()
    fun stop()
}
