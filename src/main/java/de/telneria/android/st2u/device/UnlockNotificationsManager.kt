/*
 * Posts unlock notifications on one dedicated channel and reports whether the user has silenced
 * them. On Android O and later the channel is created when the object is built, because
 * notifications posted to a missing channel are not shown there. Older versions need no channel.
 * Each Notification becomes an auto-cancelling, big-text notification posted under its own id.
 */
package de.telneria.android.st2u.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.telneria.android.st2u.Notification
import de.telneria.android.st2u.R

class UnlockNotificationsManager(private val context: Context) : IUnlockNotificationsManager {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @RequiresApi(Build.VERSION_CODES.O)
    private fun initializeNotificationChannel() {
        manager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATIONS_CHANNEL_ID,
                context.getString(R.string.channel_unlock_notifications),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    override val isTurnedOff: Boolean
        get() = with(NotificationManagerCompat.from(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val existingChannel = getNotificationChannel(NOTIFICATIONS_CHANNEL_ID)
                // Notifications count as off when the app's notifications are disabled, or when
                // the channel exists and its importance is set to none. A channel that has not
                // been created yet does not count as off.
                !areNotificationsEnabled() || existingChannel != null && existingChannel.importance == NotificationManager.IMPORTANCE_NONE
            } else !areNotificationsEnabled()
        }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initializeNotificationChannel()
        }
    }

    private companion object {
        /** Used for functionality checks and no longer returned to the client */
        const val NOTIFICATIONS_CHANNEL_ID = "unlock-notifications"
    }

    override fun send(notification: Notification) {
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a second one.
        manager.notify(
            notification.notificationId,
            getNotification(notification)
        )
    }

    private fun getNotification(notification: Notification) =
        NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_unlock_notification)
            .setContentTitle(notification.title)
            .setColor(ContextCompat.getColor(context, R.color.color_unlock_notification))
            .setAutoCancel(true)
            .setPriority(NotificationManager.IMPORTANCE_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentText(notification.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message))
            .build()
}
