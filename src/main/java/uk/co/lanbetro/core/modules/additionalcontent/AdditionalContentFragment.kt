/*
 * Shows a page's available additional content items as a themed list and opens the tapped one.
 * setupContentLayout reads the bundle id argument, takes the items from AdditionalContent and
 * titles the activity after the page bundle. It then hands the list to an inner adapter that reads
 * the same items field, and taps go to AdditionalContentLauncher.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Lists the available additional content of the page given in "BUNDLE_ID"; a tap opens the item.
 */
class AdditionalContentFragment : BaseFragment() {

    /**
     * Only items with a url; the adapter and the click handler both index into this list, so list
     * positions match items.
     */
    private var items: List<AdditionalContentItem> = emptyList()

    override fun getContentLayout(): Int = R.layout.activity_places_list

    override fun setupContentLayout(rootView: View, savedInstanceState: Bundle?) {
        // Without a bundle id the list view gets no adapter and the screen stays empty.
        val bundleId = getArgumentString(EXTRA_BUNDLE_ID, null) ?: return

        items = AdditionalContent(bundleId).availableItems

        val page = LanbeTroBundleManager.getBundle(activity, bundleId, "PageBundles", null, PageBundle::class.java)
        // The title changes only when the page bundle loads and has a title.
        page?.title?.let { activity?.title = it }

        val listView = rootView.findViewById<View>(R.id.elementList) as ListView
        // No list divider is drawn, because each row shows its own themed divider view.
        listView.dividerHeight = 0
        listView.divider = null
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", listView)
        listView.adapter = ItemsAdapter()
        // Passing the activity makes the launcher route the url through the app rather than start
        // a new task.
        listView.setOnItemClickListener { _, _, position, _ ->
            AdditionalContentLauncher(activity!!).launch(items[position])
        }
    }

    override fun getRelatedSectionId(): String? {
        val context = activity ?: return null
        val bundleId = getArgumentString(EXTRA_BUNDLE_ID, null)
        // Read from the same page bundle; null when the fragment is detached or the page is not
        // found.
        return LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", null, PageBundle::class.java)?.section
    }

    private inner class ItemsAdapter : BaseAdapter() {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val theme = Theme.getInstance()
            // Theme colours and fonts are applied only when a row is first inflated; recycled rows
            // keep them, and only the texts and image are set below.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.places_list_item, parent, false).also {
                val title = it.findViewById<View>(R.id.places_item_title) as TextView
                val detail = it.findViewById<View>(R.id.places_item_detail) as TextView
                theme.applyColorToTextView("general.ui_screen_primary_text_color", title)
                theme.setFont("general.ui_screen_primary_text_font", title)
                theme.applyColorToTextView("general.ui_screen_secondary_text_color", detail)
                theme.setFont("general.ui_screen_body_text_font", detail)
                theme.applyTintToImage("general.ui_accessory_tint_color", it.findViewById<View>(R.id.places_item_disclosure) as ImageView)
                theme.applyColorToView("general.ui_table_separator_color", it.findViewById(R.id.places_item_divider))
            }

            val item = items[position]
            (view.findViewById<View>(R.id.places_item_title) as TextView).text = item.title
            val detail = view.findViewById<View>(R.id.places_item_detail) as TextView
            detail.text = item.subtitle
            // An empty subtitle hides the detail line so the title has no blank gap under it.
            detail.visibility = if (item.subtitle.isEmpty()) View.GONE else View.VISIBLE
            // The icon is looked up by drawable name at run time; a name with no matching drawable
            // gives id 0.
            val context = parent.context
            (view.findViewById<View>(R.id.places_item_image) as ImageView)
                .setImageResource(context.resources.getIdentifier(item.iconName, "drawable", context.packageName))
            return view
        }
    }

    companion object {
        const val EXTRA_BUNDLE_ID = "BUNDLE_ID"
    }
}
