package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon
import java.util.Date

/**
 * A request to range a region. Unless constantRanging is set, BeaconManager drops it once it is
 * older than its maximum ranging time.
 */
class BeaconRangeRequest(val region: BeaconRegion,
                         val started: Date = Date(),
                         val constantRanging: Boolean = false,
                         val requestCallback: ((List<Beacon>, BeaconRegion?) -> Unit)? = null)
