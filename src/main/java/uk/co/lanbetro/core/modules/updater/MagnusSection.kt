/*
 * One section with its texts, a free-form data map, route, banner, and lists of locations and
 * markers, either of which may be null rather than empty.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusSection(
    val id: String,
    @KlaxonDate val modified: Date,
    val title: String,
    val intro: String,
    val content: String,
    val data: Map<String, Any?>,
    val route: String,
    val banner: String,
    val locations: List<MagnusLocation>?,
    val markers: List<MagnusMarker>?,
)
