/*
 * Reports whether unlock notifications are turned off, and sends one.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.Notification

interface IUnlockNotificationsManager {
    val isTurnedOff: Boolean
    fun send(notification: Notification)
}
