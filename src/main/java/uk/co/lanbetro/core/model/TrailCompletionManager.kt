/*
 * Tracks a user's progress through trails in a private SharedPreferences file: the active trail,
 * when each trail started and finished, the places checked into per trail, and the set of finished
 * trails. Trail definitions are loaded as TrailBundle through LanbeTroBundleManager. Progress is
 * the count of stored check-ins measured against the trail's non-empty linked place IDs.
 * handleAutoCheckIn, run for a place page, either records a trail check-in (notification, reward,
 * survey, local broadcast) or awards badges through CheckInManager. Most queries default to
 * activeTrail(), so they depend on an earlier startTrail.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

/**
 * All state lives in SharedPreferences, so separate instances built from any Context read and
 * write the same progress.
 */
class TrailCompletionManager(aContext: Context) {
    private val PREFS = "TrailCompletion"
    private val PREF_ACTIVE_TRAIL = "ActiveTrail"
    private val PREF_TRAIL_STARTED = "TrailStarted_"
    private val PREF_TRAIL_COMPLETED_PREFIX = "TrailCompleted_"
    private val PREF_TRAIL_PLACE_CHECKSIN = "TrailPlaceCheckIns_"
    private val PREF_COMPLETED_TRAILS = "CompletedTrails"

    /**
     * Holding the application context means a long-lived manager does not retain the Context it
     * was built with.
     */
    private val context: Context = aContext.applicationContext
    private val checkInManager: CheckInManager
    fun activeTrail(): String? = store().getString(PREF_ACTIVE_TRAIL, null)

    fun storeTrailCheckin(placeId: String, trailId: String? = activeTrail()): StoreTrailCheckinStatus {
        // The key joins prefix, "_" and ID, giving a double underscore. A null trailId makes the
        // key end in the text "null".
        val checkInsKey = PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId
        // The set from getStringSet is copied before editing because the returned instance must
        // not be modified in place. A repeated placeId leaves the set unchanged.
        val currentCheckIns = store().getStringSet(checkInsKey, setOf()).toMutableSet()

        currentCheckIns.add(placeId)

        store().edit().putStringSet(checkInsKey, currentCheckIns).apply()

        // The check runs after the write, so the place just added counts toward completion.
        if (isTrailCompleted(trailId)) {
            // The completion time is rewritten on every call that finds the trail complete, so it
            // holds the latest such check-in.
            store().edit().putLong(PREF_TRAIL_COMPLETED_PREFIX + "_" + trailId, Date().time).apply()

            val completedTrails = store().getStringSet(PREF_COMPLETED_TRAILS, setOf()).toMutableSet()
            completedTrails.add(trailId!!)
            store().edit().putStringSet(PREF_COMPLETED_TRAILS, completedTrails).apply()

            allocateReward(trailId)

            return StoreTrailCheckinStatus.TRAIL_COMPLETE
        } else {
            return StoreTrailCheckinStatus.CHECKED_IN
        }
    }

    /**
     * Loads the rewards bundle named by the theme and makes available each reward whose
     * linkedTrailBundleId equals trailId. It does nothing if that bundle cannot be loaded.
     */
    fun allocateReward(trailId: String) {
        val bundleId = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(context, bundleId, RewardBundle.CONTAINER, null, RewardBundle::class.java) as RewardBundle?

        if (rewardBundle != null) {
            rewardBundle.rewards.filter { it.linkedTrailBundleId == trailId }.forEach { rewardBundle.makeRewardAvailable(it.rewardId) }
        }
    }

    fun isPlaceCompletedForTrail(placeId: String, trailId: String? = activeTrail()): Boolean {
        return store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf()).contains(placeId)
    }

    fun numberOfCompletedTrails() = store().getStringSet(PREF_COMPLETED_TRAILS, setOf()).size

    /**
     * Complete means the check-in count equals the linked-place count. For example, linked IDs a,
     * "" and b give 2, and check-ins {a, b} make the trail complete. Returns false if the trail
     * bundle cannot be loaded.
     */
    fun isTrailCompleted(trailId: String? = activeTrail()): Boolean{
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle? ?: return false

        val currentTrailCheckIns = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf())

        return numberLinkedPlaces(trail) == currentTrailCheckIns.size
    }

    private fun numberLinkedPlaces(trail: TrailBundle): Int {
        // Waypoints without a place carry an empty string, so they are excluded from the total.
        return trail.getPlaceIdsWithLinkedWaypoints().filterNot { it == "" }.size
    }

    /**
     * waypointIndex counts every waypoint, including those with an empty place ID, unlike
     * numberLinkedPlaces.
     */
    fun isWaypointCompleted(waypointIndex: Int, trailId: String? = activeTrail()): Boolean {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle?

        if (trail != null) {
            val linkedPlacesList = trail.getPlaceIdsWithLinkedWaypoints()
            val currentTrailCheckIns = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf())

            // Treats an index past the end as not completed. With 3 waypoints, index 3 gives 3 < 4
            // and returns false.
            if (linkedPlacesList.count() < waypointIndex + 1) return false

            return currentTrailCheckIns.contains(linkedPlacesList.toList()[waypointIndex])
        }

        return false
    }

    /**
     * True only when the waypoint at that index exists and has a non-empty place ID.
     */
    fun isWaypointConnectedToPlace(waypointIndex: Int, trailId: String? = activeTrail()): Boolean {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle?

        if (trail != null) {
            val linkedPlacesList = trail.getPlaceIdsWithLinkedWaypoints()

            if (linkedPlacesList.count() < waypointIndex + 1) return false

            return linkedPlacesList.toList()[waypointIndex] != ""
        }

        return false
    }

    /**
     * Returns a fraction, not a percentage. One check-in out of 4 linked places gives 0.25. With
     * zero linked places and zero check-ins, float division gives NaN.
     */
    fun trailCompletionAmount(trailId: String? = activeTrail()): Float {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle?

        if (trail != null) {
            val currentTrailCheckIns = store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf())

            return (currentTrailCheckIns.size * 1.0f) / numberLinkedPlaces(trail)
        } else return 0.0f
    }

    /**
     * Reads only stored check-ins, so it needs no trail bundle and works for unknown trail IDs.
     */
    fun trailNumberCompletedPlaces(trailId: String? = activeTrail()): Int {
        return store().getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf()).size
    }

    fun trailNumberTotalPlaces(trailId: String? = activeTrail()): Int {
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle?

        if (trail != null) {
            return numberLinkedPlaces(trail)
        } else return 0
    }

    /**
     * A stored 0 is the default for a missing key, so 0 means not completed and yields null.
     */
    fun trailCompletedDate(trailId: String? = activeTrail()): Date? {
        val dateLongValue = store().getLong(PREF_TRAIL_COMPLETED_PREFIX + "_" + trailId, 0)

        if (dateLongValue == 0L) return null

        return Date(dateLongValue)
    }

    /**
     * Restarting a trail keeps its first start time, because the time is written only while the
     * stored value is 0. Earlier check-ins are also kept.
     */
    fun startTrail(trailId: String) {
        store().edit().putString(PREF_ACTIVE_TRAIL, trailId).apply()

        val startKey = trailStartedKey(trailId)

        if (store().getLong(startKey, 0) == 0L) {
            store().edit().putLong(startKey, System.currentTimeMillis()).apply()
        }
    }

    private fun trailStartedKey(trailId:String) = PREF_TRAIL_STARTED + trailId

    /**
     * Returns whole seconds, truncated. A start 90,500 ms ago gives 90, and a trail never started
     * gives 0.
     */
    fun timeSinceTrailStarted(trailId:String): Long {
        val startKey = trailStartedKey(trailId)
        val storeStart = store().getLong(startKey, 0)

        if (storeStart == 0L) {
            return 0;
        } else {
            val currentTime = System.currentTimeMillis()

            return (currentTime - storeStart) / 1000
        }

    }

    /**
     * Clears only the active-trail marker. Check-ins, start time and completion data stay stored.
     */
    fun stopTrail() {
        store().edit().remove(PREF_ACTIVE_TRAIL).apply()
    }

    fun placeIDLinkedToActiveTrail(placeID: String): Boolean {
        val currentTrail = activeTrail()

        if (currentTrail != null) {
            val trail = LanbeTroBundleManager.getBundle(context, currentTrail, "Trails", null, TrailBundle::class.java) as TrailBundle

            return trail.getPlaceIdsWithLinkedWaypoints().contains(placeID)
        } else {
            return false
        }
    }

    /**
     * The index counts every waypoint, including empty ones. Returns -1 when no trail is active or
     * the place is not on it.
     */
    fun indexOfWaypointOfPlaceOnActiveTrail(placeID: String): Int {
        val currentTrail = activeTrail()

        if (currentTrail != null) {
            val trail = LanbeTroBundleManager.getBundle(context, currentTrail, "Trails", null, TrailBundle::class.java) as TrailBundle

            val waypoints = trail.getPlaceIdsWithLinkedWaypoints()

            return waypoints.indexOf(placeID)
        } else {
            return -1
        }

    }

    /**
     * The context parameter shadows the field, so bundle loading here, the survey update and the
     * broadcast use the caller's context. Notifications use the application context.
     */
    fun handleAutoCheckIn(context: Context, pageBundle: PageBundle) {
        val trailId = activeTrail() ?: return

        if (isTrailCompleted(trailId)) {
            Log.d("Trail " + trailId + " already completed")
            return
        }

        val trail = LanbeTroBundleManager.getBundle(context, activeTrail(), "Trails", null, TrailBundle::class.java) as TrailBundle? ?: return

        val linkedPlaceIds = trail.getPlaceIdsWithLinkedWaypoints()

        // Pages whose bundleId is not among the trail's linked places are ignored before any
        // check-in logic runs.
        if (!linkedPlaceIds.contains(pageBundle.bundleId)) {
            Log.d("Place " + pageBundle.bundleId + " not in linked places")
            return
        }

        // With the theme's check-in type set to "badge", the visit awards badges instead and
        // records no trail check-in.
        if (Theme.getInstance().has("modules.trails.checkin_type") && Theme.getInstance().getString("modules.trails.checkin_type") == "badge") {
            checkInToPlaceForTrail(pageBundle)
        } else {
            if (isTrailCompleted(trailId)) {
                Log.d("Trail " + trailId + " is already completed")
            } else {
                val placeCompleted = isPlaceCompletedForTrail(pageBundle.bundleId, trailId)

                if (placeCompleted) {
                    Log.d("Already checked into this place for this trail")
                } else {
                    // -1 means the trail reports no waypoint for this place, and nothing is
                    // stored.
                    val indexOfWaypoint = trail.getWaypointIndexForLinkedPlace(pageBundle)

                    if (indexOfWaypoint == -1) {
                        Log.d("Could not get waypoint index for place")
                    } else {
                        val completionStatus = storeTrailCheckin(pageBundle.bundleId, trailId)

                        when (completionStatus) {
                            StoreTrailCheckinStatus.CHECKED_IN -> {
                                // The checkpoint number is the 1-based position of the place among
                                // the waypoints that have a place.
                                val trailCheckpointNumber = linkedPlaceIds.filterNot { it == "" }.indexOf(pageBundle.bundleId) + 1
                                // With linked IDs a, "" and b and place b, the message reads
                                // "Trail checkpoint 2 of 2".
                                trailCheckInNotification("Trail checkpoint $trailCheckpointNumber of ${numberLinkedPlaces(trail)}", R.drawable.ic_trail_checkin, trailId, false)
                            }
                            StoreTrailCheckinStatus.TRAIL_COMPLETE -> {
                                trailCheckInNotification("You have completed the trail!", R.drawable.ic_trail_complete, trailId, true)
                                // Completing a trail marks surveys of type "trail" for this trail
                                // ID as available.
                                SurveyBundleManager(context).updateSurveyAvailability(context, "trail", trailId, true)
                            }
                        }

                        // Sent for both outcomes through LocalBroadcastManager, so only receivers
                        // inside this app get TRAIL_UPDATED_BROADCAST.
                        val intent = Intent(TRAIL_UPDATED_BROADCAST)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                }
            }
        }
    }

    /**
     * All badge work happens only when the user lacks the place badge, so a repeat visit awards
     * and notifies nothing.
     */
    private fun checkInToPlaceForTrail(place: PageBundle) {
        val userHasPlaceBadge = checkInManager.userHasBadgeForPlace(place)

        if (!userHasPlaceBadge) {
            checkInManager.awardUserBadgeForPlace(place)

            val badgesBundle = LanbeTroBundleManager.getSingletonBundle(context, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle
            // Only the first badge group of the place is used for this notification; a place with
            // no badge groups gets none.
            val placeBadgeGroup = place.badgeGroups.firstOrNull()?.let { badgesBundle.getBadgeGroupWithId(it) }

            if (placeBadgeGroup != null) NotificationHelper.showBadgeAwardedNotification(context, place, placeBadgeGroup)

            // Runs after the place badge is awarded, so the badge-group checks below already count
            // it.
            checkInManager.checkInToday(place)

            // Each group the place belongs to is checked. The group badge is awarded and announced
            // once, the first time every badge in that group is held. Missing group IDs are
            // skipped.
            for (badgeGroupId in place.badgeGroups) {
                val badgeGroup = badgesBundle.getBadgeGroupWithId(badgeGroupId) ?: continue
                val userHasBadgeGroup = checkInManager.userHasAllBadgesInBadgeGroup(badgeGroup)

                if (userHasBadgeGroup) {
                    val userHasBadgeGroupBadge = checkInManager.userHasBadgeForBadgeGroup(badgeGroup)

                    if (!userHasBadgeGroupBadge) {
                        checkInManager.awardUserBadgeForBadgeGroup(badgeGroup)

                        NotificationHelper.showBadgeGroupAwardedNotification(context, place, badgeGroup)
                    }
                }
            }

            val badgeGroupsCompleted = badgesBundle.badgeGroups.filter { checkInManager.userHasAllBadgesInBadgeGroup(it) }

            // If the bundle has no badge groups, both counts are 0, so the all-groups notification
            // is still shown.
            val allBadgeGroupsCompleted = badgeGroupsCompleted.count() == badgesBundle.badgeGroups.count()

            if (allBadgeGroupsCompleted) {
                NotificationHelper.showAllBadgeGroupsAwardedNotification(context)
            }
        }
    }

    private fun trailCheckInNotification(message: String, drawableResource: Int, trailId: String, completed: Boolean) {
        Log.d("Trail check-in successful, creating notification: $message")
        // The trail bundle is loaded again here only to pass it to the notification helper.
        val trail = LanbeTroBundleManager.getBundle(context, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle
        NotificationHelper.showTrailCheckInNotification(context, trail, message, completed, drawableResource)
    }


    /**
     * Prefs are looked up on each call rather than cached. The file is private to the app.
     */
    private fun store() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        // Action string for the local broadcast sent after a trail check-in. Receivers register
        // for this value.
        val TRAIL_UPDATED_BROADCAST = "TRAIL_UPDATED_BROADCAST"
    }

    init {
        // CheckInManager gets the Context as passed in, not the application context kept in the
        // field.
        checkInManager = CheckInManager(aContext)
    }
}
