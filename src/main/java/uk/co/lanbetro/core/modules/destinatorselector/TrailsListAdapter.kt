/*
 * Binds a list of TrailBundle objects to recycled rows. Theme styling is applied once per row in
 * onCreateViewHolder through styleRow. onBindViewHolder fills in each row's text and images, and
 * it shows the banner only for the trail whose bundleId equals primaryTrailId.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * One row per trail: badge, title, and distance and time. The primary trail also shows its banner
 * (the first of its images).
 */
class TrailsListAdapter(private val trails: List<TrailBundle>, private val primaryTrailId: String?) : RecyclerView.Adapter<TrailsListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val banner: ImageView = view.findViewById(R.id.trails_row_banner)
        val image: ImageView = view.findViewById(R.id.trails_row_image)
        val title: TextView = view.findViewById(R.id.trails_row_title)
        val detail: TextView = view.findViewById(R.id.trails_row_detail)
        val divider: View = view.findViewById(R.id.trails_row_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Styling does not depend on the position, so it is done once per holder rather than on
        // every bind.
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trails_row, parent, false))
        styleRow(holder)
        return holder
    }

    override fun getItemCount(): Int = trails.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]
        holder.title.text = trail.title
        // Empty or null parts are dropped before joining: distance "3 km" with time "" gives "3
        // km", and if both are empty the detail is blank.
        holder.detail.text = listOf(trail.distance, trail.timeTaken).filterNot { it.isNullOrEmpty() }.joinToString(" · ")
        holder.image.setImageBitmap(BitmapFactory.decodeFile(trail.badgePath.absolutePath))

        val banner = trail.imagePaths.firstOrNull()
        // A row is treated as primary only when it has a first image. A null primaryTrailId
        // matches no trail.
        if (trail.bundleId == primaryTrailId && banner != null) {
            holder.banner.setImageBitmap(BitmapFactory.decodeFile(banner.absolutePath))
            holder.banner.visibility = View.VISIBLE
        } else {
            // Rows are recycled, so the banner has to be hidden explicitly. Otherwise a banner
            // bound for the primary trail would reappear on another row.
            holder.banner.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The list colours and fonts of the theme, as used by the other list screens.
         */
        fun styleRow(holder: ViewHolder) {
            // Other screens can call this because it is in the companion object; it only needs a
            // holder.
            val theme = Theme.getInstance()
            theme.applyColorToTextView("general.ui_screen_primary_text_color", holder.title)
            theme.setFont("general.ui_screen_primary_text_font", holder.title)
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", holder.detail)
            theme.setFont("general.ui_screen_body_text_font", holder.detail)
            theme.applyColorToView("general.ui_table_separator_color", holder.divider)
        }
    }
}
