package uk.co.lanbetro.core.modules.beacons

import java.util.Date

/**
 * A notification shown when the beacon beaconId is seen at distance or nearer, between validFrom
 * and validTo when they are set.
 */
class BeaconNotification(val notificationID: String, val beaconId: String, val distance: BeaconNotificationDistance,
                         val message: String?, val url: String?, val validFrom: Date?, val validTo: Date?)
