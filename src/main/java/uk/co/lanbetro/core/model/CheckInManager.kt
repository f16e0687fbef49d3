/*
 * Keeps per-place check-in, visit and badge records in a private SharedPreferences file, and
 * decides whether the user may check in to a place. Keys are a prefix, an underscore and the
 * bundleId, so every method that reads or writes a place must build its keys the same way. A
 * check-in is allowed when the last known device location is within the place's trigger radius. It
 * is also allowed when trackUserVisitedPlace recorded a visit recently enough, per a theme
 * setting. Place badges and group badges are kept as two string sets, and
 * resetAllUserBadgesInBadgeGroup clears both along with the group's visit and check-in entries.
 */
package uk.co.lanbetro.core.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

class CheckInManager(aContext: Context) {

    /**
     * The application context is held so this manager does not keep an activity alive.
     */
    private val context: Context = aContext.applicationContext
    private val fusedLocationClient: FusedLocationProviderClient

    private val PREFS = "CheckIn"

    /**
     * Each prefix is followed by '_' and a bundleId, giving keys such as PLACE_CHECKIN__id with a
     * double underscore.
     */
    private val PREF_CHECKIN_PLACE_PREFIX = "PLACE_CHECKIN_"
    private val PREF_CHECKIN_DATE_PREFIX = "PLACE_DATE_"
    private val PREF_VISIT_TIME_PREFIX = "VISIT_TIME_"

    /**
     * These are whole-set keys, each holding a string set of bundleIds or group labels rather than
     * a per-place entry.
     */
    private val PREF_PLACE_BADGES = "PLACE_BADGES_"
    private val PREF_GROUP_BADGES = "GROUP_BADGES_"

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(aContext)
    }

    /**
     * The completion is called later from a location task listener, not before this method
     * returns.
     */
    @SuppressLint("MissingPermission")
    fun determineIfCanCheckIn(pageBundle: PageBundle, completion: (Boolean) -> Unit) {
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            val distance = pageBundle.getDistanceFrom(location)
            val sinceLastVisit = timeSinceLastVisit(pageBundle)

            Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: Distance $distance, timeSinceLastVisit $sinceLastVisit")

            // location_valid_for is scaled by 1000 to milliseconds, so 3600 allows a check-in up
            // to 3,600,000 ms after the last recorded visit. A place with no recorded visit reads
            // a timestamp of 0, so its elapsed time is the whole current epoch time.
            completion(distance <= pageBundle.triggerRadius || sinceLastVisit < 1000 * Theme.getInstance().getInt("modules.location_alerts.location_valid_for"))
        }
        .addOnFailureListener {
            Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: failed to get location")

            // Without a location, only a recent enough visit allows checking in
            completion(timeSinceLastVisit(pageBundle) < 1000 * Theme.getInstance().getInt("modules.location_alerts.location_valid_for"))
        }
    }

    fun numberOfCheckIns(pageBundle: PageBundle?): Int {
        return pageBundle?.let {
            // A missing record and a null bundle both count as zero check-ins.
            preferences().getInt(PREF_CHECKIN_PLACE_PREFIX + "_" + pageBundle.bundleId, 0)
        } ?: 0
    }

    fun checkedInToday(pageBundle: PageBundle): Boolean {
        // Compares yyyyMMdd strings, so "today" follows the device's default time zone; with no
        // stored date the result is false.
        return preferences().getString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, null)?.let {
             todayDateString() == it
        } ?: false
    }

    /**
     * Increments the counter at most once per calendar day. It returns false and changes nothing
     * if the user already checked in today.
     */
    fun checkInToday(pageBundle: PageBundle): Boolean {
        val number = numberOfCheckIns(pageBundle)

        return if (!checkedInToday(pageBundle)) {
            // The count was read before the date check, and the count and date are written by two
            // separate edits, each persisted asynchronously by apply.
            preferences().edit().putInt(PREF_CHECKIN_PLACE_PREFIX + "_" + pageBundle.bundleId, number+1).apply()
            preferences().edit().putString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, todayDateString()).apply()
             true
        } else {
             false
        }
    }

    fun trackUserVisitedPlace(pageBundle: PageBundle) {
        // Stores wall-clock milliseconds, which timeSinceLastVisit and visitedToday read back.
        preferences().edit().putLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, System.currentTimeMillis()).apply()
        AnalyticsManager.event(AnalyticsEvent("PlaceVisited", pageBundle.bundleId))
    }

    fun timeSinceLastVisit(pageBundle: PageBundle): Long {
        // With no record the default 0 makes the result equal the current epoch time.
        val visitUnixTimeStamp = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        return System.currentTimeMillis() - visitUnixTimeStamp
    }

    fun visitedToday(pageBundle: PageBundle): Boolean {
        val visitUnixTimeStamp = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        val dateOfVisit = Date(visitUnixTimeStamp)
        val prevCal = Calendar.getInstance()
        prevCal.time = dateOfVisit
        val currCal = Calendar.getInstance()
        currCal.time = Date()

        // Equal era, year and day of year in the default calendar mean the same local date. With
        // no record the stored date is the epoch.
        return prevCal[Calendar.ERA] == currCal[Calendar.ERA] && prevCal[Calendar.YEAR] == currCal[Calendar.YEAR] &&
                prevCal[Calendar.DAY_OF_YEAR] == currCal[Calendar.DAY_OF_YEAR]
    }

    private fun todayDateString() : String {
        // Locale.US keeps the digits ASCII, so stored and compared strings match whatever the
        // device locale.
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        return simpleDateFormat.format(Date())
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun awardUserBadgeForPlace(place: PageBundle): Boolean {
        return if (!userHasBadgeForPlace(place)) {
            preferences().apply {
                // Copies the stored set before adding, because the set returned by getStringSet
                // must not be modified in place.
                val stringSet = getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()
                stringSet.add(place.bundleId)
                edit().putStringSet(PREF_PLACE_BADGES, stringSet).apply()
            }

            // The event is sent only on the first award; repeat calls return false.
            AnalyticsManager.event(AnalyticsEvent("BadgeAwarded", place.bundleId, null))
            true
        } else {
            false
        }
    }

    fun userHasBadgeForPlace(pageBundle: PageBundle): Boolean {
        return preferences().getStringSet(PREF_PLACE_BADGES, setOf())!!.let {
            it.contains(pageBundle.bundleId)
        }
    }

    fun userHasBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        return preferences().getStringSet(PREF_GROUP_BADGES, setOf())!!.let {
            it.contains(badgeGroup.label)
        }
    }

    fun userHasAllBadgesInBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        // Only places inside the group are counted, so badges held for other places do not affect
        // the result.
        return (numberOfBadgesUserHasInBadgeGroup(badgeGroup) == badgeGroup.numberOfPlaces)
    }

    fun numberOfBadgesUserHasInBadgeGroup(badgeGroup: BadgeGroup): Int {
        return badgeGroup.places.filter{ userHasBadgeForPlace(it) }.size
    }

    fun awardUserBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        return if (!userHasBadgeForBadgeGroup(badgeGroup)) {
            preferences().apply {
                val stringSet = getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
                stringSet.add(badgeGroup.label)
                edit().putStringSet(PREF_GROUP_BADGES, stringSet).apply()
            }
            AnalyticsManager.event(AnalyticsEvent("BadgeAwarded", badgeGroup.label, null))
            true
        } else {
            false
        }
    }

    fun resetAllUserBadgesInBadgeGroup(badgeGroup: BadgeGroup) {
        // All removals go through one editor, so apply writes them together.
        val prefs = preferences()
        val editor = prefs.edit()

        val groupBadges = prefs.getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
        groupBadges.remove(badgeGroup.label)
        editor.putStringSet(PREF_GROUP_BADGES, groupBadges)

        val placeBadges = prefs.getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()

        // Besides the place badges, each place's visit time, check-in count and check-in date are
        // cleared, so check-in eligibility starts over.
        badgeGroup.places.forEach {
            placeBadges.remove(it.bundleId)

            editor.remove(PREF_VISIT_TIME_PREFIX + "_" + it.bundleId)
            editor.remove (PREF_CHECKIN_PLACE_PREFIX + "_" + it.bundleId)
            editor.remove (PREF_CHECKIN_DATE_PREFIX + "_" + it.bundleId)
        }
        editor.putStringSet(PREF_PLACE_BADGES, placeBadges)

        editor.apply()
    }
}
