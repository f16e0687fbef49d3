// Stand-in for the Estimote SDK's RegionUtils: distance and proximity from a beacon's signal.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

public final class RegionUtils {

    private RegionUtils() {
    }

    /** Metres, from the log-distance path loss model (exponent 2); negative when there is no signal. */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1;
        }
        return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    public static Proximity computeProximity(Beacon beacon) {
        double metres = computeAccuracy(beacon);
        if (metres < 0) {
            return Proximity.UNKNOWN;
        }
        if (metres < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (metres <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
