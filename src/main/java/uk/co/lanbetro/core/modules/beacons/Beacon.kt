package uk.co.lanbetro.core.modules.beacons

/**
 * A beacon of the downloaded configuration. internalID is the id that places (beaconId) and hunt
 * items refer to.
 */
class Beacon(val internalID: String?, val uuid: String, val major: Int, val minor: Int) {

    fun matches(uuid: String, major: Int, minor: Int): Boolean {
        return this.uuid.equals(uuid, ignoreCase = true) && this.major == major && this.minor == minor
    }
}
