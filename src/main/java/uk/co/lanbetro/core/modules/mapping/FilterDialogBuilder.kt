/*
 * Builds the map's category filter dialog. Theme-listed priority tags come first, then the
 * remaining badge groups sorted by label, and optionally a final routes entry. Tapping a category
 * calls showTag, tapping the routes entry calls showTrails, the negative button calls showAll, and
 * the neutral button only dismisses.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import android.support.v7.app.AlertDialog
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class FilterDialogBuilder {

    fun build(activity: Activity, badgeGroups: List<BadgeGroup>, showTrails: () -> Unit, showAll: () -> Unit, showTag: (BadgeGroup, Int) -> Unit): AlertDialog {

        val theme = Theme.getInstance()

        val priorityTags = if (theme.has("modules.map.filter_priority_tags"))
                            theme.getList("modules.map.filter_priority_tags", String::class.java)
                        else
                            emptyList<String>()

        val items = badgeGroups.filter { !priorityTags.contains(it.label) }.sortedBy { it.label }.toMutableList()
        // Inserting at index 0 in reverse keeps the theme's order: with tags [A, B], B goes in
        // first and then A, giving A, B, then the sorted rest. Tags with no matching group are
        // skipped.
        priorityTags.reversed().forEach { tag ->
            badgeGroups.firstOrNull { it.label == tag }?.let { items.add(0, it) }
        }
        var mapItems = items.map { FilterDialogItem(it.label, it, false) }.toMutableList()

        if (theme.getBoolean("modules.map.show_route_start_pins")) {
            // The routes entry has no badge group, and the click handler uses that to send it to
            // showTrails.
            mapItems.add(FilterDialogItem(theme.getString("modules.map.refer_to_routes_as").toUpperCase(), null, true))
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(Localiser.stringForIdentifier("map_filter_by_category"))
                .setItems(mapItems.map { it.label.toUpperCase() }.toTypedArray(), { _, which ->
                    mapItems[which].let { item ->
                        item.badgeGroup?.let { tag ->
                            val i = badgeGroups.indexOfFirst { it.label == tag.label }
                            showTag(tag, i)
                        } ?: showTrails()
                    }
                })
                .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .setNegativeButton(Localiser.stringForIdentifier("map_filter_show_all"), { _, _ ->
                    showAll()
                })
                .create()

        return dialog
    }

}
