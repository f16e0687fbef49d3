package uk.co.lanbetro.core.modules.beacons

import android.content.Context
import trikita.log.Log

/**
 * Passes the place beacons that the NBeaconManager finds on to the listener, by their beacon id.
 */
class BeaconPoiHandler(context: Context, beaconManager: NBeaconManager, private val listener: BeaconPoiListener) : NBeaconManager.NBeaconListener {

    interface BeaconPoiListener {
        fun beaconTriggered(id: String)
    }

    init {
        beaconManager.addListener(this)
    }

    override fun beaconFound(beacon: NBeacon) {
        Log.d("BeaconPoiHandler", "Beacon ${beacon.id} triggered")
        listener.beaconTriggered(beacon.id)
    }
}
