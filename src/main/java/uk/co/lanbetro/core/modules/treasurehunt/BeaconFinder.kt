package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager
import uk.co.lanbetro.core.modules.beacons.Beacon

/**
 * Ranges for a set of configured beacons while started, with its own Estimote connection.
 */
class BeaconFinder(context: Context, private val beacons: List<Beacon>) {

    private val estimoteManager = EstimoteBeaconManager(context)
    // A region with no UUID, major or minor takes in every beacon; the wanted ones are picked out
    // of each scan.
    private val region = BeaconRegion("BeaconFinder", null, null, null)

    /**
     * After each scan the callback gets the nearest wanted beacon in range (null when there is
     * none) and whether it is in immediate proximity. Nothing is ranged for an empty beacon list.
     */
    fun start(callback: (Beacon?, Boolean) -> Unit) {
        if (beacons.isEmpty()) return

        estimoteManager.rangingListener = EstimoteBeaconManager.BeaconRangingListener { _, found ->
            val nearest = found
                    .filter { seen -> RegionUtils.computeAccuracy(seen) >= 0 && wantedBeacon(seen) != null }
                    .minByOrNull { RegionUtils.computeAccuracy(it) }

            if (nearest == null) {
                callback(null, false)
            } else {
                callback(wantedBeacon(nearest), RegionUtils.computeProximity(nearest) == Proximity.IMMEDIATE)
            }
        }
        estimoteManager.connect { estimoteManager.startRanging(region) }
    }

    fun stop() {
        estimoteManager.stopRanging(region)
        estimoteManager.disconnect()
    }

    private fun wantedBeacon(seen: com.estimote.coresdk.recognition.packets.Beacon): Beacon? {
        return beacons.firstOrNull { it.matches(seen.proximityUUID.toString(), seen.major, seen.minor) }
    }
}
