/*
 * Receives an alarm broadcast and posts the Notification in its extras through
 * NotificationManager, under the int id it also carries.
 */
package uk.co.lanbetro.core.modules

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Posts the notification an alarm carries (see LocationCountdownNotifier) under its id.
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a notification extra there is nothing to post, so the broadcast is ignored.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        // A missing id gives 0, so such notifications replace each other.
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }

    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }
}
