/*
 * Holds one home-screen entry; intent parses the stored link and builds an Intent from it.
 */
package uk.co.lanbetro.core.modules.home

import android.content.Context
import android.content.Intent
import java.net.URI
import uk.co.lanbetro.core.utils.buildIntentFromUrl

data class HomeScreenItem(val imagePath: String,
                          val description: String,
                          val uriString: String) {

    fun intent(context: Context): Intent? {
        // URI.create throws IllegalArgumentException when the link is malformed, so intent fails
        // rather than returning null.
        val uri = URI.create(uriString)
        return buildIntentFromUrl(context, uri)
    }

}
