/*
 * Shows the Row snapshots handed in through updateItems. The adapter works nothing out itself; it
 * reads rows only when binding and when a row is tapped. Views are themed once in
 * onCreateViewHolder, so a bind only sets text and visibility.
 */
package uk.co.lanbetro.core.modules.survey

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * One row per survey: its title, "submitted" once sent, and a padlock while it is locked.
 */
class SurveysListAdapter(private val onSelect: (SurveyBundle) -> Unit) : RecyclerView.Adapter<SurveysListAdapter.ViewHolder>() {

    /**
     * Availability and submitted state are fixed when the caller builds the row, so they stay as
     * they are until new rows are passed in.
     */
    class Row(val survey: SurveyBundle, val available: Boolean, val submitted: Boolean)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<View>(R.id.txtSurveyName) as TextView
        val detail: TextView = view.findViewById<View>(R.id.txtSurveyDetails) as TextView
        val locked: ImageView = view.findViewById<View>(R.id.imgSurveyLocked) as ImageView
        val divider: View = view.findViewById<View>(R.id.viewSurveyDivider) as View
    }

    /**
     * Empty until updateItems is first called, so the list starts with no rows.
     */
    private var rows: List<Row> = emptyList()

    fun updateItems(rows: List<Row>) {
        this.rows = rows
        // Redraws every row, since a new list says nothing about which rows changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.survey_list_item, parent, false)
        val holder = ViewHolder(view)

        val theme = Theme.getInstance()
        theme.applyToTextView(holder.name, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")
        theme.applyToTextView(holder.detail, "general.ui_screen_body_text_font", "general.ui_screen_secondary_text_color")
        theme.applyTintToImage("general.ui_accessory_tint_color", holder.locked)
        theme.applyColorToView("general.ui_table_separator_color", holder.divider)

        // The listener is set once per holder and reads the position at tap time, so it follows
        // the holder through rebinding. A tap while the position is NO_POSITION, as after
        // notifyDataSetChanged and before the next layout, is ignored.
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onSelect(rows[position].survey)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = rows[position]
        // The title from the survey's data wins; the bundle's own title is used when the survey
        // has no data.
        holder.name.text = Localiser.translate(row.survey.data?.title ?: row.survey.title)
        if (row.submitted) {
            holder.detail.visibility = View.VISIBLE
            holder.detail.text = Localiser.stringForIdentifier("Survey.Submitted")
        } else {
            holder.detail.visibility = View.GONE
        }
        holder.locked.visibility = if (row.available) View.GONE else View.VISIBLE
    }
}
