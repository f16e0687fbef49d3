/*
 * One place within a section, with its position, summary, beacon identifiers and attached
 * resources; beaconOrder is the only field that may be null.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusLocation(
    val id: String,
    @KlaxonDate val modified: Date,
    val title: String,
    val summary: String,
    val lat: Double,
    val lng: Double,
    val beaconOrder: String?,
    val beaconID: String,
    val resources: List<MagnusResource>,
)
