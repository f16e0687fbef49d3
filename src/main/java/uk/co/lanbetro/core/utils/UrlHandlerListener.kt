package uk.co.lanbetro.core.utils

import android.content.Intent

/**
 * Gets the first chance at an intent built from an app url; returning true means it was handled
 * and handleUrl starts nothing.
 */
interface UrlHandlerListener {
    fun handleUrlOpenIntent(intent: Intent): Boolean
}
