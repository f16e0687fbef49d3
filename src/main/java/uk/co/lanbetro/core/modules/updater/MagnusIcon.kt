package uk.co.lanbetro.core.modules.updater

import java.util.Date

// icon is the image url
class MagnusIcon(val id: String, val icon: String, @KlaxonDate val modified: Date?)
