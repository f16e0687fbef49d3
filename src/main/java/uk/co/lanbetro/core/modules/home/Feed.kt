package uk.co.lanbetro.core.modules.home

/**
 * A news feed of the home screen: the same feed in up to three formats, of which at most limit
 * entries are shown.
 */
data class Feed(val id: String,
                val title: String,
                val rss10: String,
                val rss09: String,
                val atom10: String,
                val limit: Int)
