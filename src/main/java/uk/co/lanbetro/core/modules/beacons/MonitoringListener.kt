package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager
import trikita.log.Log

/**
 * Entering a monitored region starts ranging it (for BeaconManager's maximum ranging time), so
 * the beacons in it are matched to notifications and places. Leaving it stops the ranging and
 * clears a current place that came from it.
 */
class MonitoringListener : EstimoteBeaconManager.BeaconMonitoringListener {

    private val requests = mutableMapOf<BeaconRegion, BeaconRangeRequest>()

    override fun onEnteredRegion(region: BeaconRegion, beacons: List<Beacon>) {
        Log.d(TAG, "Entered region ${region.identifier}")
        requests.remove(region)?.let { BeaconManager.removeRangeRequest(it) }

        val request = BeaconRangeRequest(region)
        requests[region] = request
        BeaconManager.addRangeRequest(request)
    }

    override fun onExitedRegion(region: BeaconRegion) {
        Log.d(TAG, "Exited region ${region.identifier}")
        requests.remove(region)?.let { BeaconManager.removeRangeRequest(it) }
        BeaconManager.detectedBeaconsUpdated(region, emptyList())
    }

    companion object {
        private const val TAG = "MonitoringListener"
    }
}
