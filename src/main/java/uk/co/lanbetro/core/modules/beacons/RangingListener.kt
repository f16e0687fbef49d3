/*
 * Forwards each ranging callback, whatever the region, straight to
 * BeaconManager.detectedBeaconsUpdated, including rounds where the beacon list is empty.
 */
package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager

/**
 * Hands every ranging result to BeaconManager.
 */
object RangingListener : EstimoteBeaconManager.BeaconRangingListener {

    override fun onBeaconsDiscovered(region: BeaconRegion, beacons: List<Beacon>) {
        BeaconManager.detectedBeaconsUpdated(region, beacons)
    }
}
