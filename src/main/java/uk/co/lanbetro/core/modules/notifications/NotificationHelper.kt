package uk.co.lanbetro.core.modules.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import java.net.URI
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object NotificationHelper {

    /**
     * The string doubles as the channel id, and the numeric id is distinct for each type, so the
     * app shows at most one notification of each type at a time.
     */
    enum class NotificationType(val string: String, val notificationId: Int) {
        PLACE_ALERT("place-alert", 3000),
        CHECKIN("checkin", 3001),
        REWARD("reward", 3002),
        BADGE_AWARDED("badge-awarded", 3003),
        BADGE_GROUP_AWARDED("badge-group-awarded", 3004),
        BADGE_GROUPS_ALL_AWARDED("badge-groups-all-awarded", 3005),
        SURVEY_AVAILABLE("survey-available", 3006)
    }

    fun showPlaceVisitedNotification(context: Context, place: PageBundle) {
        val title = Theme.getInstance().getString("modules.location_alerts.notification_title")
        val translation = Localiser.stringForIdentifier("LocationYouAreNear")
        // The translation is a format string whose first argument is the place title; the !!
        // throws if the identifier has no translation.
        val message = String.format(translation!!, place.title)

        val trailManager = TrailCompletionManager(context)
        val alertExtra = if (trailManager.placeIDLinkedToActiveTrail(place.bundleId)) {
            "wt://trail/" + trailManager.activeTrail()
        } else {
            "wt://place/" + place.bundleId
        }

        showNotification(context, NotificationType.PLACE_ALERT, title!!, message, R.drawable.ic_place_notification, alertExtra, null, MainActivity::class.java)
    }

    fun showTrailCheckInNotification(context: Context, trail: TrailBundle, message: String, completed: Boolean, iconResourceId: Int) {
        val bundle = Bundle()
        if (completed) {
            // The bundle is merged into the intent even when empty, so the flag is present only
            // for a completed trail.
            bundle.putBoolean("SHOW_TRAIL_COMPLETED_EXTRA", true)
        }

        val title = Theme.getInstance().getString("modules.trails.auto_checkin_title")

        // OnlineMapActivity is used as the parent for the back stack, unlike the other
        // notifications, which use MainActivity.
        showNotification(context, NotificationType.CHECKIN, title!!, message, iconResourceId, "wt://trail/" + trail.bundleId, bundle, OnlineMapActivity::class.java)
    }

    fun showSurveyAvailableNotification(context: Context, survey: SurveyBundle) {
        // Defaults for surveys without notification text or delay
        val title = survey.data?.availability?.notificationTitle ?: "New survey available"
        val body = survey.data?.availability?.notificationBody ?: "Tap to take part"
        // The delay is in seconds and only shifts the timestamp shown on the notification; the
        // notification is still posted immediately.
        val delay = survey.data?.availability?.notificationDelay ?: 0

        showNotification(context, NotificationType.SURVEY_AVAILABLE, title, body, R.drawable.ic_place_notification, "wt://survey/" + survey.bundleId, null, MainActivity::class.java, delay)
    }

    fun showBadgeAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        val title = Theme.getInstance().getString("modules.badges.badge_awarded_title")
        val body = Theme.getInstance().getString("modules.badges.badge_awarded_message")
        // The message format takes the badge group label first and the place title second.
        val message = String.format(body!!, badgeGroup.label, place.title)

        showNotification(context, NotificationType.BADGE_AWARDED, title!!, message, R.drawable.ic_place_notification, "wt://place/" + place.bundleId, null, MainActivity::class.java)
    }

    fun showBadgeGroupAwardedNotification(context: Context, place: PageBundle, badgeGroup: BadgeGroup) {
        val title = Theme.getInstance().getString("modules.badges.badge_group_awarded_title")
        val body = Theme.getInstance().getString("modules.badges.badge_group_awarded_message")
        // Unlike the single-badge message, this format takes only the group label.
        val message = String.format(body!!, badgeGroup.label)

        showNotification(context, NotificationType.BADGE_GROUP_AWARDED, title!!, message, R.drawable.ic_place_notification, "wt://place/" + place.bundleId, null, MainActivity::class.java)
    }

    fun showAllBadgeGroupsAwardedNotification(context: Context) {
        val title = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_title")
        val message = Theme.getInstance().getString("modules.badges.badge_group_all_awarded_body")
        showNotification(context, NotificationType.BADGE_GROUPS_ALL_AWARDED, title!!, message!!, R.drawable.ic_place_notification, "wt://badges", null, MainActivity::class.java)
    }


    // ******************************* BUILD NOTIFICATIONS ***************************************

    private fun showNotification(context: Context, type: NotificationType, title: String, body: String, icon: Int, alertExtra: String, returnBundle: Bundle?, parentClass: Class<out Activity>, afterSeconds: Int = 0) {
        // URI.create throws on a string that is not a valid URI; if no intent can be built from
        // the link, nothing is posted.
        val intent = buildIntentFromUrl(context, URI.create(alertExtra))

        if (intent != null) {
            if (returnBundle != null) {
                intent.putExtras(returnBundle)
            }

            // Before O the builder ignores the channel id, so an empty string is passed.
            val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(context, type.string)
            } else {
                ""
            }

            val builder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                    .setWhen(System.currentTimeMillis() + (afterSeconds * 1000))
                    .setPriority(Notification.PRIORITY_DEFAULT)

            // From O onward the channel's sound applies and the builder's sound is ignored, so it
            // is set here only for older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(soundUri(context))
            }

            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(parentClass)
            stackBuilder.addNextIntent(intent)

            // With request code 0, a later pending intent for an equal intent reuses the existing
            // one, and FLAG_UPDATE_CURRENT replaces its extras.
            val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(type.notificationId, builder.build())
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(context: Context, channelId: String): String {
        // The user-visible channel name is the raw id, for example "place-alert".
        val name = channelId
        // Once a channel exists, the system keeps its importance and sound, so calling this again
        // for the same id does not change those settings.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelId, name, importance)

        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

        mChannel.setSound(soundUri(context), audioAttributes)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)

        return channelId
    }

    private fun soundUri(context: Context): Uri {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + R.raw.beep)
    }
}
