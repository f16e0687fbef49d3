/*
 * Opens a home-screen item's link when it is tapped: links starting with "http" open in an in-app
 * web view, and all others go to handleUrl.
 */
package uk.co.lanbetro.core.modules.home

import android.support.v4.app.FragmentActivity
import android.view.View
import com.thefinestartist.finestwebview.FinestWebView
import uk.co.lanbetro.core.utils.handleUrl

class AddGroupItemClickListener(var item: HomeScreenItem, var activity: FragmentActivity): View.OnClickListener {

    override fun onClick(view: View?) {
        // The test is case-sensitive, so "https" links match but "HTTP" links go to handleUrl.
        if (item.uriString.startsWith("http")) {
            FinestWebView.Builder(activity).show(item.uriString)
        } else {
            handleUrl(activity, item.uriString, null)
        }
    }

}
