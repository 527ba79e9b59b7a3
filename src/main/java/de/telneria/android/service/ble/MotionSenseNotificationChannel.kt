/*
 * Holds the id, label resource and importance used to create the motion-sense notification
 * channel.
 */
package de.telneria.android.service.ble

import android.app.NotificationManager
import de.telneria.android.st2u.R

internal object MotionSenseNotificationChannel {

    const val CODE = "secure_unlock_channel"

    val LABEL_RES = R.string.motion_sense_notification_channel

    const val IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT
}
