package de.telneria.android.st2u

/**
 * Represents a Notification entity.
 */
data class Notification(val title: String,
                        val message: String,
                        val notificationId: Int)
