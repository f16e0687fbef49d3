package uk.co.lanbetro.core.modules.beacons

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import uk.co.lanbetro.core.cms.BeaconDownloader

/**
 * Takes the new beacon configuration, restarts monitoring with it and tells the screens that the
 * beacons are ready.
 */
object UpdateCallback : BeaconDownloader.UpdateListener {

    override fun beaconsUpdated(configuration: BeaconsConfiguration) {
        BeaconManager.configuration = configuration
        BeaconManager.startMonitoring()
        LocalBroadcastManager.getInstance(BeaconManager.context).sendBroadcast(Intent(BeaconManager.BROADCAST_BEACONS_READY))
    }
}
