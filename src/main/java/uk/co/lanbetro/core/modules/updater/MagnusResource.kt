package uk.co.lanbetro.core.modules.updater

import java.util.Date

// type is "audio", "document" or "photo"
class MagnusResource(
    val id: String,
    val type: String,
    val category: String,
    val additional: Boolean,
    val url: String,
    val title: String,
    val summary: String,
    @KlaxonDate val modified: Date,
)
