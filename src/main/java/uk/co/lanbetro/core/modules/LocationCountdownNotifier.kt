/*
 * Schedules local notifications that fire a configured number of minutes before today's listed
 * times, but only when the given location is within a configured distance of a configured point.
 * All settings are read from Theme keys under modules.location_countdown_notifier. setupCountdown
 * first cancels earlier alarms, then checks the enable flags and the distance. It turns today's
 * time strings into dates and hands each notification whose moment falls between now and a
 * lookahead limit to AlarmManager, as a broadcast to NotificationPublisher. Alarms use consecutive
 * request codes from NOTIFICATION_ID so that cancelNotifications can find them again.
 */
package uk.co.lanbetro.core.modules

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

class LocationCountdownNotifier {
  private val context: Context
  private val currentLocation: Location?
  private val NOTIFICATION_ID = 10

  constructor(context: Context, currentLocation: Location?) {
    this.context = context
    this.currentLocation = currentLocation
  }

  fun setupCountdown() {
    // Cancelling comes before the config checks, so disabling the module or moving away still
    // clears alarms set by an earlier call.
    cancelNotifications()
    if (!Theme.getInstance().has("modules.location_countdown_notifier"))
      return
    if (!Theme.getInstance().getBoolean("modules.location_countdown_notifier.enabled")) {
      Log.d("Countdown notifier not enabled")
      return
    }

    if (!isUserCloseEnough()) {
      Log.d("User is not close enough to schedule a notification")
      return
    }

    val times = nextTimesForToday()
    val now = Date()
    // The setting is in minutes; for example, 120 puts the limit two hours after now.
    val limit = now.time + (Theme.getInstance().getInt("modules.location_countdown_notifier.max_time_before_notification")) * 60 * 1000
    val limitDate = Date(limit)
    val notifyBefore = notifyBeforeMins()
    // i grows only when an alarm is actually scheduled, which keeps request codes contiguous from
    // NOTIFICATION_ID as cancelNotifications expects.
    var i = 0
    for (hm in times) {
      val timeString = hm.keys.first()
      val time = hm[timeString] as Date
      // For example, a 17:30 entry with notify_before 10 gives 17:20. It is scheduled only if
      // 17:20 is still ahead and before the limit, so times already passed or too far off are
      // skipped.
      val notifyDate = Date(time.time - notifyBefore * 60 * 1000)
      if (notifyDate.after(now) && notifyDate.before(limitDate)) {
        Log.d("Scheduling notification for $notifyDate at $timeString")
        scheduleNotification(notifyDate, timeString, i)
        i++
      }
    }
    // This logs only when today has no configured times, not when every time fell outside the
    // window.
    if (times.isEmpty()) {
      Log.d("No notifications to schedule")
    }
  }

  private fun scheduleNotification(date: Date, timeString: String, notificationIndex: Int) {
    val url = "wt://place/" + Theme.getInstance().getString("modules.location_countdown_notifier.bundle")
    val uri = URI.create(url)
    val intent = buildIntentFromUrl(context, uri)

    if (intent != null) {
      var message = Theme.getInstance().getString("modules.location_countdown_notifier.message")
      // %TIME% is replaced with the configured string as written, such as "17:30".
      message = message.replace("%TIME%", timeString)
      val builder = NotificationCompat.Builder(context)
        .setContentTitle(Theme.getInstance().getString("modules.location_countdown_notifier.title"))
        .setContentText(message)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.ic_place_notification)
      if (Theme.getInstance().has("modules.location_countdown_notifier.sound"))
        builder.setSound(getNotificationSoundUri())

      val stackBuilder = TaskStackBuilder.create(context)
      stackBuilder.addParentStack(PlaceActivity::class.java)
      stackBuilder.addNextIntent(intent)
      // Every notification's tap intent shares request code NOTIFICATION_ID, and
      // FLAG_UPDATE_CURRENT refreshes its extras. The stack places PlaceActivity's parents beneath
      // the opened intent.
      builder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT))
      val notification = builder.build()

      val notificationIntent = Intent(context, NotificationPublisher::class.java)
      notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID + notificationIndex)
      notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
      // PendingIntent matching ignores extras, so without distinct request codes each new alarm
      // would replace the previous one.
      val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + notificationIndex, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
    }
  }

  private fun getNotificationSoundUri(): Uri {
    val soundName = Theme.getInstance().getString("modules.location_countdown_notifier.sound")
    // Looks up a raw resource by name at runtime; getIdentifier returns 0 when no resource has
    // that name.
    val resId = context.resources.getIdentifier(soundName, "raw", context.packageName)
    return Uri.parse("android.resource://" + context.packageName + "/" + resId)
  }

  private fun cancelNotifications() {
    // Scheduled times take request codes from NOTIFICATION_ID up with no gaps, so clearing stops at
    // the first code that was never scheduled. Extras are not part of PendingIntent matching, so
    // this bare intent matches the scheduled ones.
    var i = 0
    while (true) {
      val intent = Intent(context, NotificationPublisher::class.java)
      val pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + i, intent, PendingIntent.FLAG_NO_CREATE) ?: break
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
      i++
    }
  }

  private fun notifyBeforeMins(): Int {
    return Theme.getInstance().getInt("modules.location_countdown_notifier.notify_before")
  }

  private fun nextTimesForToday(): MutableList<HashMap<String, Date>> {
    val now = Date()
    // Locale.UK fixes English day names such as "monday", so the key does not depend on the device
    // language.
    val dayOfWeek = SimpleDateFormat("EEEE", Locale.UK).format(now).toLowerCase()
    val key = "modules.location_countdown_notifier.times." + dayOfWeek
    if (Theme.getInstance().has(key)) {
      val times: List<String> = Theme.getInstance().getList(key, String::class.java)
      // Each entry is a single-key map from the original string to today's date at that time,
      // which setupCountdown reads back through keys.first().
      return times.map { hashMapOf(Pair(it, dateFor(now, it))) }.toMutableList()
    }
    return mutableListOf()
  }

  private fun dateFor(date: Date, timeString: String): Date {
    // Expects "hour:minute", for example "7:05" gives hour 7 and minute 5. Non-numeric parts throw
    // NumberFormatException, and a string without a colon throws when index 1 is read.
    val parts = timeString.split(":").map { it.toInt() }
    val calendar = Calendar.getInstance()
    calendar.setTime(date)
    calendar.set(Calendar.HOUR_OF_DAY, parts.get(0))
    calendar.set(Calendar.MINUTE, parts.get(1))
    calendar.set(Calendar.SECOND, 0)
    return calendar.getTime()
  }

  private fun isUserCloseEnough(): Boolean {
    if (currentLocation != null) {
      // This point exists only to supply coordinates to distanceTo.
      val requiredLocation = Location("")
      requiredLocation.setLatitude(Theme.getInstance().getDouble("modules.location_countdown_notifier.latitude"))
      requiredLocation.setLongitude(Theme.getInstance().getDouble("modules.location_countdown_notifier.longitude"))

      val maxDistance = Theme.getInstance().getDouble("modules.location_countdown_notifier.max_distance")
      // distanceTo measures in metres, and the check is strictly less than max_distance. A null
      // location always returns false, so nothing gets scheduled.
      val distance = currentLocation.distanceTo(requiredLocation)
      Log.d("User is " + distance + "m from required location")
      if (distance < maxDistance) {
        return true
      }
    }
    return false
  }
}
