/*
 * Builds the home screen from the first LinkScreenBundle. Each group is inflated with its
 * image-and-description items, which open through AddGroupItemClickListener. Each feed is then
 * added as a titled section whose entries arrive later from a Volley GET. The response text goes
 * through parseFeed, which returns (title, link) pairs, and showFeedEntries adds those pairs as
 * clickable rows. One request queue is shared by all feeds and stopped in onDestroy.
 */
package uk.co.lanbetro.core.modules.home

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * The home screen: the link screen bundle's groups of linked banners, then its news feeds, each
 * showing the latest entries downloaded from the feed's URL.
 */
class HomeScreenFragment : BaseFragment() {

    /**
     * This queue is created on the first feed that needs it, and it is reused until the fragment
     * is destroyed.
     */
    private var requestQueue: RequestQueue? = null

    override fun getContentLayout(): Int {
        return R.layout.misc_home_screen
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        // If the fragment has no context or no view yet, nothing is built.
        contentView ?: return
        val theme = Theme.getInstance()
        theme.applyColorToView("general.ui_screen_background_color", contentView)

        // Only the first bundle is used. With no bundle the screen shows only its background.
        val bundle = LanbeTroBundleManager.getBundles(ctx, LinkScreenBundle.CONTAINER, LinkScreenBundle.TYPE, LinkScreenBundle::class.java).firstOrNull() ?: return
        // Without a bundle title, the activity keeps its current title.
        bundle.title?.let { activity?.title = it }

        val container = contentView.findViewById<ViewGroup>(R.id.lytHomeContent)
        val inflater = LayoutInflater.from(ctx)

        for (group in bundle.groups) {
            val groupView = inflater.inflate(R.layout.misc_home_group, container, false)
            val titleLabel = groupView.findViewById<TextView>(R.id.txtGroupTitle)
            titleLabel.text = group.title
            theme.applyToTextView(titleLabel, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")

            val itemsLayout = groupView.findViewById<ViewGroup>(R.id.lytGroupItems)
            for (item in group.items) {
                val itemView = inflater.inflate(R.layout.misc_home_item, itemsLayout, false)
                itemView.findViewById<ImageView>(R.id.imgItem).setImageBitmap(BitmapFactory.decodeFile(bundle.getImagePath(item.imagePath).absolutePath))
                val descriptionLabel = itemView.findViewById<TextView>(R.id.txtItemDescription)
                descriptionLabel.text = item.description
                theme.applyToTextView(descriptionLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
                // Items are clickable only while the fragment is attached to an activity.
                activity?.let { itemView.setOnClickListener(AddGroupItemClickListener(item, it)) }
                itemsLayout.addView(itemView)
            }
            container.addView(groupView)
        }

        for (feed in bundle.feeds) {
            val feedView = inflater.inflate(R.layout.misc_home_feed, container, false)
            val titleLabel = feedView.findViewById<TextView>(R.id.txtFeedTitle)
            titleLabel.text = feed.title
            theme.applyToTextView(titleLabel, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")
            // The feed section is added before its download starts, so the title shows at once and
            // entries fill in later.
            container.addView(feedView)

            // The same feed may be given in several formats; the first one given is read
            val url = listOf(feed.atom10, feed.rss10, feed.rss09).firstOrNull { it.isNotEmpty() } ?: continue
            // The response callback keeps this reference, so entries go into their own feed's
            // section.
            val entriesLayout = feedView.findViewById<ViewGroup>(R.id.lytFeedEntries)
            // This reuses the stored queue, or creates one and stores it so later feeds share it.
            val queue = requestQueue ?: Volley.newRequestQueue(ctx).also { requestQueue = it }
            // Volley delivers both callbacks on the main thread, which allows views to be changed
            // there. A failed download only logs the error and leaves the section empty.
            queue.add(StringRequest(Request.Method.GET, url, { response ->
                showFeedEntries(entriesLayout, parseFeed(response, feed.limit))
            }, { error ->
                Log.e("Could not download feed ${feed.id}", error)
            }))
        }
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatch threads when the fragment goes away.
        requestQueue?.stop()
        super.onDestroy()
    }

    private fun showFeedEntries(entriesLayout: ViewGroup, entries: List<Pair<String, String?>>) {
        // A response that arrives after the fragment has detached adds nothing.
        val activity = activity ?: return
        for ((title, link) in entries) {
            val entryLabel = LayoutInflater.from(activity).inflate(R.layout.misc_home_feed_entry, entriesLayout, false) as TextView
            entryLabel.text = title
            Theme.getInstance().applyToTextView(entryLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
            // Entries without a link are shown but cannot be clicked.
            if (link != null) {
                entryLabel.setOnClickListener { handleUrl(activity, link, null) }
            }
            entriesLayout.addView(entryLabel)
        }
    }

    /**
     * The title and link of the first limit entries of an RSS 0.9, RSS 1.0 or Atom 1.0 document
     * (item or entry elements; an Atom link is in its href attribute).
     */
    private fun parseFeed(xml: String, limit: Int): List<Pair<String, String?>> {
        // On a parse error this list is returned holding whatever was collected before the error.
        val entries = mutableListOf<Pair<String, String?>>()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            // Title and link are gathered only inside an item or entry element, so channel or
            // feed-level title and link elements are skipped.
            var inEntry = false
            var title: String? = null
            var link: String? = null
            // A limit of zero or less means no limit. With limit 3, the loop ends after the end
            // tag of the third complete entry.
            while (parser.next() != XmlPullParser.END_DOCUMENT && (limit <= 0 || entries.size < limit)) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "item", "entry" -> {
                            // Resetting at each entry start keeps the previous entry's title and
                            // link from carrying over.
                            inEntry = true
                            title = null
                            link = null
                        }
                        "title" -> if (inEntry) title = parser.nextText().trim()
                        "link" -> if (inEntry && link == null) link = parser.getAttributeValue(null, "href") ?: parser.nextText().trim()
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG && (parser.name == "item" || parser.name == "entry")) {
                    // An entry without a title is dropped, while one without a link is kept with a
                    // null link.
                    inEntry = false
                    title?.let { entries.add(Pair(it, link)) }
                }
            }
        } catch (e: XmlPullParserException) {
            Log.e("Could not read feed", e)
        } catch (e: IOException) {
            Log.e("Could not read feed", e)
        }
        return entries
    }
}
