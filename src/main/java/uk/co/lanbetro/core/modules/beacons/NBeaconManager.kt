/*
 * Keeps a list of registered beacons in private preferences and ranges one default region through
 * the Estimote SDK to spot them. The updater rebuilds the list with startRegistration,
 * clearBeacons or registerBeacon, and endRegistration. The host calls setup to connect and start
 * ranging, and calls stop to tear it down. Each ranging result goes through beaconsDiscovered,
 * which matches beacons on uuid, major and minor and tells the listeners. The executed-id set
 * stays shared between rounds.
 */
package uk.co.lanbetro.core.modules.beacons

import android.app.Notification
import android.content.Context
import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.theme.Theme

/**
 * The beacons registered by the updater (kept on the device) and the ranging that finds them.
 * Each registered beacon in range is reported to the listeners once, until clearExecutions.
 */
class NBeaconManager(private val context: Context) {

    interface NBeaconListener {
        fun beaconFound(beacon: NBeacon)
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Property initializers run in order, so preferences must be declared before this call to
     * loadBeacons reads it.
     */
    private var beacons: List<NBeacon> = loadBeacons()
    /**
     * This is a working copy that only replaces beacons when endRegistration(true) runs.
     */
    private val registeringBeacons = mutableListOf<NBeacon>()
    /**
     * Holds the ids already reported to listeners; the set only empties through clearExecutions.
     */
    private val executedBeaconIds = mutableSetOf<String>()
    private val listeners = mutableListOf<NBeaconListener>()
    private var estimoteManager: BeaconManager? = null

    // Every beacon with the first monitored UUID, or every beacon when none is set
    private val defaultRegion = BeaconRegion("default",
        if (Theme.getInstance().has("modules.beacons.monitor_uuids"))
            Theme.getInstance().getList("modules.beacons.monitor_uuids", String::class.java).firstOrNull()?.let { UUID.fromString(it) }
        else null,
        null, null)

    // Registration: the beacons registered between startRegistration and endRegistration(true)
    // replace the stored ones
    fun startRegistration() {
        // Registration starts from the stored list, so registerBeacon adds to it unless
        // clearBeacons is called first.
        registeringBeacons.clear()
        registeringBeacons.addAll(beacons)
    }

    fun clearBeacons() {
        registeringBeacons.clear()
    }

    fun registerBeacon(beacon: NBeacon) {
        registeringBeacons.add(beacon)
    }

    fun endRegistration(save: Boolean) {
        // Without a save, the working copy is dropped and the stored list and preferences stay as
        // they were.
        if (!save) return
        beacons = registeringBeacons.toList()
        val json = JSONArray()
        beacons.forEach {
            json.put(JSONObject().put("id", it.id).put("uuid", it.uuid).put("major", it.major).put("minor", it.minor))
        }
        preferences.edit().putString(KEY_BEACONS, json.toString()).apply()
    }

    // Ranging runs in the caller's foreground service, which already shows this notification
    fun setup(notification: Notification, notificationId: Int) {
        val manager = BeaconManager(context)
        manager.rangingListener = object : BeaconManager.BeaconRangingListener {
            override fun onBeaconsDiscovered(region: BeaconRegion, beacons: List<Beacon>) {
                beaconsDiscovered(beacons)
            }
        }
        // Ranging can only begin once the SDK service is bound, so it is started from the ready
        // callback rather than here.
        manager.connect(object : BeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                startRangingDefaultRegion()
            }
        })
        estimoteManager = manager
    }

    fun startRangingDefaultRegion() {
        estimoteManager?.startRanging(defaultRegion)
    }

    fun stop() {
        estimoteManager?.stopRanging(defaultRegion)
        estimoteManager?.disconnect()
        // After this, startRangingDefaultRegion does nothing until setup runs again.
        estimoteManager = null
    }

    fun clearExecutions() {
        executedBeaconIds.clear()
    }

    fun addListener(listener: NBeaconListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NBeaconListener) {
        listeners.remove(listener)
    }

    private fun beaconsDiscovered(found: List<Beacon>) {
        for (beacon in found) {
            // Beacons whose distance cannot be estimated are ignored.
            if (RegionUtils.computeProximity(beacon) == Proximity.UNKNOWN) continue
            // UUIDs are compared without regard to case. If two registered entries share uuid,
            // major and minor, only the first can match.
            val registered = beacons.firstOrNull {
                it.uuid.equals(beacon.proximityUUID.toString(), ignoreCase = true) && it.major == beacon.major && it.minor == beacon.minor
            } ?: continue
            // Set.add returns false for an id that was already reported. A beacon in range across
            // many rounds is therefore announced only once.
            if (executedBeaconIds.add(registered.id)) {
                Log.d(TAG, "Beacon ${registered.id} found")
                // The copy lets a listener add or remove listeners inside beaconFound without
                // disturbing this loop.
                listeners.toList().forEach { it.beaconFound(registered) }
            }
        }
    }

    private fun loadBeacons(): List<NBeacon> {
        // When nothing has been saved, the "[]" fallback gives an empty list.
        val json = JSONArray(preferences.getString(KEY_BEACONS, "[]"))
        return (0 until json.length()).map {
            val b = json.getJSONObject(it)
            NBeacon(b.getString("id"), b.getString("uuid"), b.getInt("major"), b.getInt("minor"))
        }
    }

    companion object {
        private const val TAG = "NBeaconManager"
        private const val PREFERENCES = "nbeacons"
        private const val KEY_BEACONS = "beacons"
    }
}
