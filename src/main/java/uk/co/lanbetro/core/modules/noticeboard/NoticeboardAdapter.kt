/*
 * Binds a list of noticeboard items to themed rows in a RecyclerView. updateItems swaps in the
 * whole list and redraws every row. onCreateViewHolder inflates the row layout and applies the
 * theme's fonts and colours once per holder, and onBindViewHolder fills in the texts for each
 * position. The medium-style date formatter uses the default locale and is created once per
 * adapter.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.DateFormat
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

/**
 * One row per noticeboard item: title, date (or date range for events) and summary.
 */
class NoticeboardAdapter : RecyclerView.Adapter<NoticeboardAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once, when the row is inflated, so binding does not search the view
     * tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<View>(R.id.txtNoticeTitle) as TextView
        val date: TextView = view.findViewById<View>(R.id.txtNoticeDate) as TextView
        val summary: TextView = view.findViewById<View>(R.id.txtNoticeSummary) as TextView
        val divider: View = view.findViewById<View>(R.id.viewNoticeDivider) as View
    }

    private var items: List<NoticeboardItem> = emptyList()
    private val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    fun updateItems(items: List<NoticeboardItem>) {
        // The list is kept by reference, not copied. The full refresh redraws every row and runs
        // no per-item animations.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.survey_noticeboard_item, parent, false)
        val holder = ViewHolder(view)

        // Styling is done here rather than in onBindViewHolder because it is the same for every
        // row, and a recycled holder keeps it.
        val theme = Theme.getInstance()
        theme.applyToTextView(holder.title, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")
        theme.applyToTextView(holder.date, "general.ui_screen_body_text_font", "general.ui_screen_secondary_text_color")
        theme.applyToTextView(holder.summary, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        theme.applyColorToView("general.ui_table_separator_color", holder.divider)

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title

        val end = item.end
        // An item with an end date shows its start and end joined by a dash; any other item shows
        // only its start.
        holder.date.text = if (end == null) dateFormat.format(item.start) else dateFormat.format(item.start) + " - " + dateFormat.format(end)

        holder.summary.text = item.summary
        // An empty or missing summary hides the view, so the row shrinks instead of leaving a
        // blank line.
        holder.summary.visibility = if (item.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
