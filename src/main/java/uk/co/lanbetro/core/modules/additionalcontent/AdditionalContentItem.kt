package uk.co.lanbetro.core.modules.additionalcontent

/**
 * One link offered with a page: its texts, a drawable name for its icon and the app ("wt://") or
 * web url it opens. An item without a url has nothing to open and is not available.
 */
class AdditionalContentItem(val title: String, val subtitle: String, val iconName: String, val url: String) {
    val isAvailable: Boolean
        get() = url.isNotEmpty()
}
