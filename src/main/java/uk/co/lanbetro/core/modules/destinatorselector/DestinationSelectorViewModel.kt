/*
 * Reads the theme's destination list once, at construction, into immutable Destination objects
 * that getDestinations returns unchanged.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import android.graphics.Color
import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * The destinations of the theme's modules.destinations.destinations list, each
 * {title, latitude, longitude, pin, color, page, coming_soon, trails[], primary_trail}.
 */
class DestinationSelectorViewModel(context: Context) {

    private val destinations: List<Destination>

    init {
        val theme = Theme.getInstance()
        // A theme without the key gives no destinations instead of failing.
        destinations = if (theme.has(KEY)) {
            theme.getList(KEY, JSONObject::class.java).map { json ->
                val trails = json.optJSONArray("trails")
                // The colour value is looked up by name in the theme's "colors" table.
                var color = theme.getStringLookupValue(json.getString("color"), "colors")
                // Color.parseColor needs a leading '#': a lookup result of "1A2B3C" becomes
                // "#1A2B3C".
                if (!color.startsWith("#")) {
                    color = "#$color"
                }

                // Required fields (title, latitude, longitude, pin, color, page) are read with get
                // calls, which throw on a missing key. A missing trails array gives an empty list,
                // and a missing primary_trail gives null.
                Destination(Localiser.translate(json.getString("title")),
                        json.getDouble("latitude"),
                        json.getDouble("longitude"),
                        theme.getDrawableResourceFromFilename(context, json.getString("pin")),
                        Color.parseColor(color),
                        json.getString("page"),
                        json.optBoolean("coming_soon", false),
                        (0 until (trails?.length() ?: 0)).map { trails!!.getString(it) },
                        json.optString("primary_trail", null))
            }
        } else {
            emptyList()
        }
    }

    fun getDestinations(): List<Destination> = destinations

    companion object {
        private const val KEY = "modules.destinations.destinations"
    }
}
