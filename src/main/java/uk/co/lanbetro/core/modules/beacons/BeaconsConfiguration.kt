package uk.co.lanbetro.core.modules.beacons

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The beacons and beacon notifications downloaded from the CMS (see BeaconDownloader).
 */
class BeaconsConfiguration() {

    var beacons: List<Beacon> = emptyList()
    var notifications: List<BeaconNotification> = emptyList()

    /**
     * Reads {"beacons": [{id, uuid, major, minor}], "notifications": [{id, beacon, distance,
     * message, url, from, to}]}; distance is enter/immediate/near/far, dates yyyy-MM-dd'T'HH:mm:ss.
     */
    constructor(json: JSONObject) : this() {
        val beaconsJson = json.optJSONArray("beacons")
        beacons = (0 until (beaconsJson?.length() ?: 0)).map {
            val b = beaconsJson!!.getJSONObject(it)
            Beacon(b.getString("id"), b.getString("uuid"), b.getInt("major"), b.getInt("minor"))
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val notificationsJson = json.optJSONArray("notifications")
        notifications = (0 until (notificationsJson?.length() ?: 0)).map {
            val n = notificationsJson!!.getJSONObject(it)
            BeaconNotification(n.getString("id"), n.getString("beacon"),
                    BeaconNotificationDistance.valueOf(n.optString("distance", "enter").uppercase(Locale.US)),
                    n.optString("message", null), n.optString("url", null),
                    n.optString("from", null)?.let { d -> dateFormat.parse(d) },
                    n.optString("to", null)?.let { d -> dateFormat.parse(d) })
        }
    }

    /**
     * The internal ids of the configured beacons with this UUID, major and minor.
     */
    fun beaconIdsMatching(uuid: String, major: Int, minor: Int): List<String> {
        return beacons.filter { it.matches(uuid, major, minor) }.mapNotNull { it.internalID }
    }

    /**
     * The notifications of the matching beacons that are valid at the given time and whose
     * distance the beacon's current distance reaches.
     */
    fun notificationsTriggeredBy(uuid: String, major: Int, minor: Int, at: Date, distance: BeaconNotificationDistance): List<BeaconNotification> {
        val beaconIds = beaconIdsMatching(uuid, major, minor)

        return notifications.filter {
            beaconIds.contains(it.beaconId)
                    && reaches(distance, it.distance)
                    && (it.validFrom == null || !at.before(it.validFrom))
                    && (it.validTo == null || !at.after(it.validTo))
        }
    }

    private fun reaches(seen: BeaconNotificationDistance, wanted: BeaconNotificationDistance): Boolean {
        // ENTER fires on any sighting; otherwise the beacon must be at the wanted distance or nearer.
        return wanted == BeaconNotificationDistance.ENTER
                || (seen != BeaconNotificationDistance.ENTER && seen.ordinal <= wanted.ordinal)
    }
}
