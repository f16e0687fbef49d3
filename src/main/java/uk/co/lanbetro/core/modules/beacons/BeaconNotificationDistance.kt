package uk.co.lanbetro.core.modules.beacons

/**
 * How close a beacon must be for a notification. ENTER is any sighting; the others are the
 * Estimote proximities, nearest first.
 */
enum class BeaconNotificationDistance {
    ENTER, IMMEDIATE, NEAR, FAR
}
