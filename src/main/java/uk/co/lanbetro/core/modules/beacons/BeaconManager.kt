package uk.co.lanbetro.core.modules.beacons

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.LocalBroadcastManager

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.BeaconDownloader
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

/**
 * The object keeps the Context given to setup in a static field for as long as the process lives,
 * and this annotation stops lint from flagging that.
 */
@SuppressLint("StaticFieldLeak")
object BeaconManager {

    /**
     * The action name is the simple class name plus a suffix, giving
     * "BeaconManager_CURRENT_PLACE_CHANGED". It is sent through LocalBroadcastManager with no
     * extras, so receivers read currentPlaceId themselves.
     */
    val BROADCAST_CURRENT_PLACE_CHANGED = BeaconManager::class.java.simpleName + "_CURRENT_PLACE_CHANGED"
    val BROADCAST_BEACONS_READY = BeaconManager::class.java.simpleName + "_BEACONS_READY"

    /**
     * Supplies the notifications and beacon IDs that each detected beacon's UUID, major and minor
     * are matched against.
     */
    var configuration = BeaconsConfiguration()
    internal lateinit var context: Context
    internal lateinit var estimoteManager: com.estimote.coresdk.service.BeaconManager
    internal lateinit var beaconDownloader: BeaconDownloader
    internal var currentRegionsBeingMonitored: List<String>? = null

    /**
     * May hold several requests for the same region. currentRangedRegions lists each region at
     * most once, so a single Estimote ranging session serves all requests for that region.
     */
    private val rangeRequests: MutableList<BeaconRangeRequest> = mutableListOf()
    private val currentRangedRegions: MutableList<BeaconRegion> = mutableListOf()
    private var rangingStarted: Date? = null
    var constantRanging = false
    /**
     * Bundle ID of the place whose beacon was matched in the latest non-empty ranging result, or
     * null when none matched.
     */
    var currentPlaceId: String? = null
    var currentPlaceRegion: BeaconRegion? = null

    /**
     * Ten seconds in milliseconds. A request that is not constantRanging is dropped once it is
     * older than this.
     */
    private const val MAX_RANGING_TIME = 10 * 1000
    /**
     * Two minutes in milliseconds, the default gap between two notifications for the same place.
     */
    private const val MIN_PLACE_TRIGGER_INTERVAL = 2 * 60 * 1000
    private const val TAG = "BeaconManager"
    private const val PREFS = "beacons"
    /**
     * Key builders add a further "_" after this prefix, so bundle ID "abc" is stored under
     * "trigger_place__abc".
     */
    private const val PREF_PLACE_TRIGGER_PREFIX = "trigger_place_"
    private const val PREF_NOTIFICATION_TRIGGER_PREFIX = "trigger_notif_"
    /**
     * Each ID is used both as the notification ID and as the PendingIntent request code. A new
     * beacon notification replaces the one still shown, and place notifications replace each other
     * the same way.
     */
    private const val NOTIFY_NOTIFICATION_ID = 2
    private const val NOTIFY_PLACE_ID = 3


    /**
     * Builds a fresh Estimote manager and downloader from Theme settings and attaches both
     * listeners. Nothing starts scanning until startMonitoring or addRangeRequest is called.
     */
    fun setup(aContext: Context) {
        Log.d(TAG, "Initialising BeaconManager")
        this.context = aContext
        estimoteManager = com.estimote.coresdk.service.BeaconManager(context)
        // the new manager ranges no region yet
        currentRangedRegions.clear()
        val instance = Theme.getInstance().getString("modules.updater.instance")
        val username = Theme.getInstance().getString("modules.updater.key")
        val authUrl = Theme.getInstance().getString("modules.updater.auth_url")
        val beaconUrl = Theme.getInstance().getString("modules.updater.beacon_url")
        beaconDownloader = BeaconDownloader(context, instance, username, authUrl, beaconUrl)
        estimoteManager.monitoringListener = MonitoringListener()
        estimoteManager.rangingListener = RangingListener
    }

    /**
     * Requires setup first. Disconnecting before connecting means repeated calls leave only one
     * connection.
     */
    fun startMonitoring() {
        estimoteManager.disconnect() // stop any existing connection
        estimoteManager.connect(ServiceReadyCallback)
    }

    /**
     * Hands the download to the downloader; its result goes to UpdateCallback.
     */
    fun updateAndStart() {
        Log.d(TAG, "Attempting to update beacons")
        beaconDownloader.update(UpdateCallback)
    }

    /**
     * Handles one ranging result for a region. It expires old requests, fires due beacon
     * notifications, picks the current place and fires its notification if due, then passes the
     * beacons to the requests for this region. An empty result returns early, so expiry only
     * happens when beacons are seen.
     */
    fun detectedBeaconsUpdated(region: BeaconRegion?, currentDetectedBeacons: List<Beacon>?) {
        if (currentDetectedBeacons.isNullOrEmpty()) {

            // A null region also equals a null currentPlaceRegion, so an empty result with no
            // region still clears the place and broadcasts.
            if (region == currentPlaceRegion) {
                Log.d(TAG, "No longer in $currentPlaceId")
                currentPlaceId = null
                currentPlaceRegion = null
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }

            Log.d(TAG, "Ranging returned no beacons")

            return
        }

        // Expired requests are collected first and removed after the loop, so rangeRequests is not
        // changed while it is being iterated. Example: a request started at t=0 and reached at
        // t=10,001 ms is removed, and it gets no callback this round.
        val timedOutRangeRequests = mutableListOf<BeaconRangeRequest>()
        val affectedRegions = mutableSetOf<BeaconRegion>()
        for (request in rangeRequests) {
            // time out ranging requests after MAX_RANGING_TIME
            val timedOut = !request.constantRanging
                && System.currentTimeMillis() - request.started.time > MAX_RANGING_TIME
            if (timedOut) {
                timedOutRangeRequests.add(request)
                affectedRegions.add(request.region)
            }
        }
        rangeRequests.removeAll(timedOutRangeRequests)
        // Ranging stops only for regions that no remaining request still needs.
        stopRangingForRegionsIfDeleted(affectedRegions)

        Log.d(TAG, "Ranging returned beacons")

        // One timestamp is shared by every beacon in the batch, so all of them are matched against
        // the same moment.
        val rangingTime = Date()
        var foundPlaceId: String? = null
        var foundPlaceRegion: BeaconRegion? = null
        var triggeredPlace = false
        for (beacon in currentDetectedBeacons) {

            // UNKNOWN and any unlisted value both fall back to ENTER.
            val proximity = when (RegionUtils.computeProximity(beacon)) {
                Proximity.UNKNOWN -> BeaconNotificationDistance.ENTER
                Proximity.IMMEDIATE -> BeaconNotificationDistance.IMMEDIATE
                Proximity.NEAR -> BeaconNotificationDistance.NEAR
                Proximity.FAR -> BeaconNotificationDistance.FAR
                else -> BeaconNotificationDistance.ENTER
            }

            val notesForThisBeacon = configuration.notificationsTriggeredBy(
                    beacon.proximityUUID.toString(),
                    beacon.major, beacon.minor, rangingTime, proximity)

            Log.d(TAG, "Found beacon ${beacon.proximityUUID}, ${beacon.major}, " +
                    "${beacon.minor} - with distance $proximity, matching ${notesForThisBeacon.size} notifications")

            // Due notifications are filtered first and then recorded one by one. Because a fired
            // notification is recorded before the next beacon is checked, a notification matched
            // by two beacons in the same batch fires only once.
            val notifications = mutableListOf<BeaconNotification>()
            for (notification in notesForThisBeacon) {
                if (!notificationTriggeredRecently(notification)) {
                    notifications.add(notification)
                }
            }
            for (notification in notifications) {
                recordNotificationFired(notification)
                triggerNotification(notification)
            }

            // At most one place notification fires per batch. foundPlaceId comes from the first
            // beacon that maps to a place, even when that place was triggered too recently to
            // notify.
            if (!triggeredPlace) {
                val place = placeTriggeredByBeacon(beacon.proximityUUID.toString(), beacon.major, beacon.minor)

                if (place != null) {
                    if (foundPlaceId == null) {
                        foundPlaceId = place.bundleId

                        // even if we don't actually trigger the notification, still indicate we're in the place if in range
                        if (currentPlaceId != foundPlaceId) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
                        }

                        // The ranged region is stored rather than anything about the beacon, so an
                        // empty result for this region later clears the place.
                        foundPlaceRegion = region
                    }

                    if (!placeTriggeredRecently(place)) {
                        Log.d(TAG, "Triggering notification for place ${place.title}")
                        triggerPlace(place)
                        // The timestamp is stored after the notification is posted; if
                        // triggerPlace throws, no time is recorded and the next batch tries again.
                        recordPlaceFired(place)
                        triggeredPlace = true
                    }
                }
            }
        }
        // `currentPlaceId` becomes null when no beacon maps to a place, and listeners hear of it,
        // but `currentPlaceRegion` then keeps its old value.
        if (foundPlaceId == null && currentPlaceId != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
        }
        currentPlaceId = foundPlaceId
        if (foundPlaceId != null) {
            currentPlaceRegion = foundPlaceRegion
        }
        Log.d(TAG, "Setting current place to $foundPlaceId")

        // Only requests that are still alive and ranging this exact region receive the beacons.
        for (rangeRequest in rangeRequests) {
            if (rangeRequest.region == region) {
                rangeRequest.requestCallback?.invoke(currentDetectedBeacons, region)
            }
        }
    }

    /**
     * A missing key reads as 0 (the epoch), so a place that has never fired is never treated as
     * recent. A Theme value is given in seconds: 300 becomes 300,000 ms, against the 120,000 ms
     * default.
     */
    private fun placeTriggeredRecently(place: PageBundle): Boolean {
        val lastTrigger = preferences().getLong(placePrefKey(place), 0L)
        val lastTriggerDate = Date(lastTrigger)

        val minTriggerInterval = if (Theme.getInstance().has("modules.beacons.min_place_trigger_interval")) {
            Theme.getInstance().getInt("modules.beacons.min_place_trigger_interval") * 1000
        } else {
            MIN_PLACE_TRIGGER_INTERVAL
        }

        return System.currentTimeMillis() - lastTriggerDate.time < minTriggerInterval
    }

    /**
     * Both branches read the stored millisecond timestamp, with 0 when it is absent.
     */
    private fun notificationTriggeredRecently(notification: BeaconNotification): Boolean {
        val lastTrigger = preferences().getLong(notificationPrefKey(notification), 0)
        val lastTriggerDate = Date(lastTrigger)

        // The five-minute branch compares whole seconds, so a notification fired 299 s ago is
        // still recent and one fired 300 s ago is not.
        return if (Theme.getInstance().getBoolean("modules.beacons.allow_trigger_every_5_mins")) {
            val difference = (Date().time - lastTriggerDate.time) / 1000
            difference < 5 * 60
        } else {
            // otherwise only trigger once a day
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // The dates are formatted in the device's default time zone. A notification fired at
            // 23:50 can therefore fire again at 00:05, and a missing timestamp formats as
            // 1970-01-01, which never equals today.
            val alreadyTriggered = dateFormat.format(lastTriggerDate) == dateFormat.format(Date())

            if (alreadyTriggered) {
                Log.d(TAG, "Notification ${notification.notificationID} already fired today")
            } else {
                Log.d(TAG, "Notification ${notification.notificationID} not fired today")
            }

            alreadyTriggered
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so the
     * next check in the same batch already sees the new time.
     */
    private fun recordNotificationFired(notification: BeaconNotification) {
        preferences().edit().putLong(notificationPrefKey(notification), System.currentTimeMillis()).apply()
    }

    private fun recordPlaceFired(page: PageBundle) {
        preferences().edit().putLong(placePrefKey(page), System.currentTimeMillis()).apply()
    }

    /**
     * Posts a notification that opens the notification's URL. It is recorded as fired before this
     * runs, so a URL that fails to parse or has no intent still counts as fired.
     */
    private fun triggerNotification(notification: BeaconNotification) {
        Log.d(TAG, "Triggered notification ${notification.notificationID}")

        val url: URI
        try {
            url = URI.create(notification.url)
        } catch (e: Throwable) {
            return
        }

        // When no intent is returned for the URL, nothing is posted.
        val intent = buildIntentFromUrl(context, url)

        intent?.let {
            val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.notification_title"))
                .setContentText(notification.message)
                .setSound(Uri.parse("android.resource://${context.packageName}/" + R.raw.omg))

            // The back stack is made of the parent activities declared for PlaceActivity, with the
            // target intent on top.
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(PlaceActivity::class.java)
            stackBuilder.addNextIntent(intent)
            // FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of an existing
            // pending intent rather than creating a second one.
            val resultPendingIntent = stackBuilder.getPendingIntent(NOTIFY_NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT)

            builder.setContentIntent(resultPendingIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFY_NOTIFICATION_ID, builder.build())
        }
    }

    private fun triggerPlace(place: PageBundle) {
        Log.d(TAG, "Triggered place ${place.bundleId}")
        // Places always open through this internal URL scheme, built from the bundle ID.
        val url = URI.create("wt://place/${place.bundleId}")
        val intent = buildIntentFromUrl(context, url)

        intent?.let {
            // Marks the opened page as launched from a beacon.
            intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON", true)
            val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.place_title"))
                .setContentText(String.format(Theme.getInstance().getString("modules.beacons.place_message"), place.title))
                .setSound(Uri.parse("android.resource://${context.packageName}/" + R.raw.omg))

            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(PlaceActivity::class.java)
            stackBuilder.addNextIntent(intent)
            val resultPendingIntent = stackBuilder.getPendingIntent(NOTIFY_PLACE_ID, PendingIntent.FLAG_UPDATE_CURRENT)

            builder.setContentIntent(resultPendingIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFY_PLACE_ID, builder.build())
        }
    }

    /**
     * Takes only the first beacon ID that matches, then reloads all place bundles and returns the
     * first place bound to that ID, or null.
     */
    private fun placeTriggeredByBeacon(proximityUUID: String, major: Int, minor: Int): PageBundle? {
        val beaconId = configuration.beaconIdsMatching(proximityUUID, major, minor).firstOrNull()
        beaconId ?: return null

        val pages = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java).map { it as PageBundle }
        return pages.firstOrNull { it.beaconId == beaconId }
    }

    /**
     * Ranging starts only for the first request of a region; later requests for it just join
     * rangeRequests.
     */
    fun addRangeRequest(request: BeaconRangeRequest) {
        rangeRequests.add(request)
        if (!currentRangedRegions.contains(request.region)) {
            currentRangedRegions.add(request.region)
            estimoteManager.startRanging(request.region)
            Log.d(TAG, "Start ranging ${request.region}")
        }
    }

    /**
     * Removes one equal request. Ranging stops only when it was the last request for its region.
     */
    fun removeRangeRequest(request: BeaconRangeRequest) {
        rangeRequests.remove(request)
        stopRangingForRegionsIfDeleted(setOf(request.region))
    }

    /**
     * Removing the region from currentRangedRegions lets a later addRangeRequest start ranging it
     * again.
     */
    private fun stopRangingForRegionsIfDeleted(potentialRegionsToStopRanging: Set<BeaconRegion>) {
        // Only stop ranging if there are no other active requests for the same region
        for (region in potentialRegionsToStopRanging) {
            if (!rangeRequests.any { it.region == region }) {
                estimoteManager.stopRanging(region)
                currentRangedRegions.remove(region)
                Log.d(TAG, "Stop ranging $region")
            }
        }
    }

    private fun notificationPrefKey(notification: BeaconNotification): String {
        // Example: notification ID 7 gives "trigger_notif__7".
        return "${PREF_NOTIFICATION_TRIGGER_PREFIX}_${notification.notificationID}"
    }

    private fun placePrefKey(place: PageBundle): String {
        return "${PREF_PLACE_TRIGGER_PREFIX}_${place.bundleId}"
    }

    private fun preferences(): SharedPreferences {
        // The same file holds both the place and notification timestamps.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

}
