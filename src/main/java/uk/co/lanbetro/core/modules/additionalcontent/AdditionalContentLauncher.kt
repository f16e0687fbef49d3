/*
 * Opens additional content items through the app's url handling when given an activity, otherwise
 * by starting an intent as a new task.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URI

import uk.co.lanbetro.core.utils.buildIntentFromUrl
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Opens additional content items: through the app's url routing from an activity, otherwise as a
 * new task (web links in the browser).
 */
class AdditionalContentLauncher(private val context: Context) {

    fun launchFirstAvailableItem(additionalContent: AdditionalContent) {
        additionalContent.availableItems.firstOrNull()?.let { launch(it) }
    }

    fun launch(item: AdditionalContentItem) {
        if (context is Activity) {
            handleUrl(context, item.url, null)
            return
        }

        // http(s) urls open as a view intent; others go through the app's intent builder, and a
        // url rejected by URI.create launches nothing.
        val intent = if (item.url.startsWith("http")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
        } else {
            try {
                buildIntentFromUrl(context, URI.create(item.url))
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: return

        // Required when starting an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
