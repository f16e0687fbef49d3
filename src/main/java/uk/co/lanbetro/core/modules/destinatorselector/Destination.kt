package uk.co.lanbetro.core.modules.destinatorselector

/**
 * A destination on the selector map: its pin (drawable id) and header colour (colour int), the page
 * shown for it, and its trails.
 */
class Destination(val title: String,
                  val latitude: Double,
                  val longitude: Double,
                  val pinId: Int,
                  val primaryColor: Int,
                  val relatedPageBundle: String,
                  val comingSoon: Boolean,
                  val trailIds: List<String>,
                  val primaryTrailId: String?)
