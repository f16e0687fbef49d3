package uk.co.lanbetro.core.modules.beacons

// id is the place's beacon id, e.g. "24317 01" for major 24317, minor 1
data class NBeacon(val id: String, val uuid: String, val major: Int, val minor: Int)
