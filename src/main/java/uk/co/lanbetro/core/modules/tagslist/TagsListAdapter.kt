package uk.co.lanbetro.core.modules.tagslist

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.theme.Theme

/**
 * List view adapter for a tags list.
 */
class TagsListAdapter(private val tags: List<BadgeGroup>) : RecyclerView.Adapter<TagsListAdapter.ViewHolder>() {
    /**
     * List view item holder for a tags list.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These views must exist in tags_list_item, or the casts throw when the holder is created.
         */
        val name: TextView = view.findViewById<View>(R.id.item_name) as TextView
        val detail: TextView = view.findViewById<View>(R.id.item_details) as TextView
        val disclosure: ImageView = view.findViewById<View>(R.id.menu_disclosure) as ImageView
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    /** Creates an item view for the list. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.tags_list_item, parent, false)
        val holder = ViewHolder(view)

        // Theming is applied once per created holder rather than on each bind, since recycled
        // views keep these colours and fonts.
        val theme = Theme.getInstance()

        theme.applyColorToTextView("general.ui_screen_primary_text_color", holder.name)
        theme.setFont("general.ui_screen_primary_text_font", holder.name)

        theme.applyColorToTextView("general.ui_screen_secondary_text_color", holder.detail)
        theme.setFont("general.ui_screen_body_text_font", holder.detail)

        theme.applyTintToImage("general.ui_accessory_tint_color", holder.disclosure)

        theme.applyColorToView("general.ui_table_separator_color", holder.divider)

        return holder
    }

    /** Number of rows in the list. */
    override fun getItemCount(): Int {
        return tags.size
    }

    /** Populates the data in an item view for the list.
     * @param holder Reference to the existing view holder object for the item.
     * @param position The item's position in the list.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tag = tags[position]
        holder.name.text = tag.label
        // Pluralises for every count except exactly one, e.g. 0 gives "0 places", 1 gives "1
        // place", 5 gives "5 places"; the text is English-only.
        holder.detail.text = "" + tag.numberOfPlaces + " place" + (if (tag.numberOfPlaces != 1) "s" else "")
    }
}
