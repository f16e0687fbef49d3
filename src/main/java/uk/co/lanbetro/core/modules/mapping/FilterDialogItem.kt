package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.activities.classes.BadgeGroup

/**
 * One entry of the map filter dialog: a badge group, or the routes entry (no badge group).
 */
data class FilterDialogItem(val label: String, val badgeGroup: BadgeGroup?, val isRoutes: Boolean)
