package uk.co.lanbetro.core.modules.additionalcontent

import org.json.JSONObject

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * The extra content the theme lists for a page or place under
 * `modules.additional_content.<bundle id>`: `only_on_location` (show it only within the place's
 * trigger radius), optional `title`/`subtitle`/`icon` for the bar when there are several items,
 * and `items`, each with `title`, `subtitle`, `icon` and `url`.
 */
class AdditionalContent(val bundleId: String) {

    private val config: JSONObject? =
        (Theme.getInstance().getData("modules.additional_content", true) as? JSONObject)?.optJSONObject(bundleId)

    val onlyOnLocation: Boolean = config?.optBoolean("only_on_location", false) ?: false

    val items: List<AdditionalContentItem> = readItems()

    val availableItems: List<AdditionalContentItem>
        get() = items.filter { it.isAvailable }

    fun areAnyItemsAvailable(): Boolean = availableItems.isNotEmpty()

    fun availableItemsCount(): Int = availableItems.size

    // With one item the bar describes it; with several, the page's own texts are used when given.
    fun primaryCTAIconName(): String = primaryText("icon") { it.iconName }

    fun primaryCTATitle(): CharSequence = primaryText("title") { it.title }

    fun primaryCTASubtitle(): CharSequence = primaryText("subtitle") { it.subtitle }

    private fun primaryText(key: String, ofItem: (AdditionalContentItem) -> String): String {
        val available = availableItems
        if (available.size > 1) {
            val text = translated(config, key)
            if (text.isNotEmpty()) return text
        }
        return available.firstOrNull()?.let(ofItem) ?: ""
    }

    private fun readItems(): List<AdditionalContentItem> {
        val array = config?.optJSONArray("items") ?: return emptyList()
        val result = mutableListOf<AdditionalContentItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            result += AdditionalContentItem(
                translated(item, "title"),
                translated(item, "subtitle"),
                item.optString("icon", ""),
                item.optString("url", "")
            )
        }
        return result
    }

    private fun translated(json: JSONObject?, key: String): String =
        Localiser.translate(json?.optString(key, null))
}
