/*
 * Parses one CMS body item from JSON into a typed value, and renders downloadable media items as
 * HTML snippets. fromJson reads the type and data fields and localises data through Localiser. For
 * image and audio items it builds a DownloadableAsset whose filename is derived from the URL. For
 * collapse items it stores localised headers in the mutable info map. toHtml only produces markup
 * for audio and document items that carry an asset, pointing at the audio/ or documents/ folder by
 * the asset's relative path.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser

class BundleBodyItem(val type: BodyItemType, val data: String, val asset: DownloadableAsset?, val caption: String?, val info: MutableMap<String, String> = mutableMapOf()) {

    fun toHtml(): String? {
        // Items built by fromJson without an asset (HTML, YouTube, collapse, unsupported) give no
        // markup.
        if (asset==null) { return null }

        return when (type) {
            BodyItemType.AUDIO -> String.format("<div class='app-audio'><audio src='audio/%s' controls></audio>%s</div>", asset.relativePath, caption ?: "")
            BodyItemType.DOCUMENT -> String.format("<div class='app-document'><a href='documents/%s'>%s</a> - %s</div>", asset.relativePath, caption ?: "", data)
            else -> null
        }
    }

    companion object {

        @Throws(JSONException::class)
        fun fromJson(itemBodyData: JSONObject): BundleBodyItem {
            // The untranslated value is what YouTube, HTML, collapse and unsupported items keep;
            // only image and audio items use the translated one.
            val itemData = itemBodyData.getString("data")
            val data = Localiser.translate(itemData)
            val type = typeFromString(itemBodyData.getString("type"))

            return when(type) {
                BodyItemType.IMAGE -> BundleBodyItem(type, "", DownloadableAsset(filenameFromUrlString(data), data, DownloadableAsset.ContentType.Image), captionFromJSON(itemBodyData))
                BodyItemType.AUDIO -> BundleBodyItem(type, "", DownloadableAsset(filenameFromUrlString(data), data, DownloadableAsset.ContentType.Audio), captionFromJSON(itemBodyData))
                // The video id is whatever follows the last '=', so a URL ending in watch?v=abc123
                // gives abc123. A string with no '=' is kept whole.
                BodyItemType.YOUTUBE -> BundleBodyItem(type, itemData.substringAfterLast("="), null, null)
                BodyItemType.HTML -> BundleBodyItem(type, itemData, null, null)
                BodyItemType.COLLAPSE -> {
                    val item = BundleBodyItem(type, itemData, null, null)
                    // getString throws JSONException when either header is missing, so a collapse
                    // item needs both keys.
                    item.info["revealHeader"] = Localiser.translate(itemBodyData.getString("revealHeader"))
                    item.info["hideHeader"] = Localiser.translate(itemBodyData.getString("hideHeader"))
                    return item
                }
                else -> {
                    BundleBodyItem(type, itemData, null, null)
                }
            }
        }

        private fun typeFromString(string: String): BodyItemType {

            // Matching is exact and case-sensitive, and any other string becomes UNSUPPORTED
            // rather than throwing.
            return when (string) {
                "image" -> BodyItemType.IMAGE
                "audio" -> BodyItemType.AUDIO
                "youtube" -> BodyItemType.YOUTUBE
                "html" -> BodyItemType.HTML
                "collapse" -> BodyItemType.COLLAPSE
                else -> BodyItemType.UNSUPPORTED
            }
        }

        @Throws(JSONException::class)
        private fun captionFromJSON(itemBodyData: JSONObject): String? {
            var caption: String? = null

            // When a properties object is present its title wins, and a top-level caption is then
            // ignored.
            if (itemBodyData.isNull("properties")) {
                if (!itemBodyData.isNull("caption")) {
                    caption = itemBodyData.getString("caption")
                }
            } else {
                if (!itemBodyData.getJSONObject("properties").isNull("title")) {
                    caption = itemBodyData.getJSONObject("properties").getString("title")
                }
            }

            // An empty caption counts as none; any other caption is trimmed before translation.
            return if (caption == null || caption == "") {
                null
            }
            else {
                Localiser.translate(caption.trim())
            }
        }

        private fun filenameFromUrlString(urlString: String): String {
            return urlString.replace(":","___").replace("/", "_")
        }
    }
}
