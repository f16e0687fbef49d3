/*
 * Starts one monitoring region per distinct configured UUID when the Estimote service connects. It
 * then records their identifiers in BeaconManager.
 */
package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager
import java.util.Locale
import java.util.UUID
import trikita.log.Log

/**
 * Once the Estimote service is connected, monitors one region per UUID of the configured beacons.
 */
object ServiceReadyCallback : EstimoteBeaconManager.ServiceReadyCallback {

    override fun onServiceReady() {
        // UUIDs are lowercased before distinct, so two entries differing only in letter case share
        // one region. A string that is not a valid UUID makes UUID.fromString throw on the next
        // line.
        val uuids = BeaconManager.configuration.beacons.map { it.uuid.lowercase(Locale.US) }.distinct()
        val regions = uuids.map { BeaconRegion("monitor_$it", UUID.fromString(it), null, null) }

        for (region in regions) {
            Log.d("ServiceReadyCallback", "Start monitoring $region")
            BeaconManager.estimoteManager.startMonitoring(region)
        }
        // These identifiers take the form "monitor_" followed by the lowercased UUID.
        BeaconManager.currentRegionsBeingMonitored = regions.map { it.identifier }
    }
}
