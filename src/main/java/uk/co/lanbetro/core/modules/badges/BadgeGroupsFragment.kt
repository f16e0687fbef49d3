/*
 * Lists badge groups with the user's badge count against each group's place count, dimming groups
 * whose badge the user lacks. CheckInManager is the only source of progress, and the adapter reads
 * it on every bind, so notifyDataSetChanged after a reset or on resume refreshes the rows. A tap
 * opens a dialog listing the group's places, each marked held or not. Its reset button, after
 * confirmation, clears the group's badges.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailsListAdapter
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener

/**
 * The badge groups with the user's progress in each. Groups not yet completed are dimmed. A tap
 * lists the group's places with the badges held, and offers to reset the group.
 */
class BadgeGroupsFragment : BaseFragment() {

    /**
     * Created in setupContentLayout; the adapter binds and the dialogs open only after that.
     */
    private lateinit var checkInManager: CheckInManager
    private var badgeGroups: List<BadgeGroup> = emptyList()
    private val adapter = BadgeGroupsAdapter()

    override fun getContentLayout(): Int = R.layout.trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        contentView ?: return

        checkInManager = CheckInManager(ctx)
        // Loaded once; later refreshes update only the progress shown in rows, not the group list.
        badgeGroups = getBadgeGroups()

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.trails_list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = adapter
        // The position indexes badgeGroups, in the same order the adapter shows them.
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                showBadgeGroup(badgeGroups[position])
            }
        }))
    }

    override fun onResume() {
        super.onResume()
        // Badges are awarded in the background (check-ins), so the progress is read again.
        adapter.notifyDataSetChanged()
    }

    private fun showBadgeGroup(badgeGroup: BadgeGroup) {
        // One line per place: "✓ " before the title when the user holds its badge, "○ " otherwise.
        val places = badgeGroup.places.joinToString("\n") {
            (if (checkInManager.userHasBadgeForPlace(it)) "✓ " else "○ ") + it.title
        }

        AlertDialog.Builder(context)
                .setTitle(badgeGroup.label)
                .setMessage(places)
                .setPositiveButton(getString("BaseOK"), null)
                .setNeutralButton("Reset") { _, _ -> confirmReset(badgeGroup) }
                .show()
    }

    private fun confirmReset(badgeGroup: BadgeGroup) {
        AlertDialog.Builder(context)
                .setMessage("Reset all badges of ${badgeGroup.label}?")
                .setNegativeButton(getString("BaseCancel"), null)
                .setPositiveButton("Reset") { _, _ ->
                    checkInManager.resetAllUserBadgesInBadgeGroup(badgeGroup)
                    // Redraws the rows so the count and dimming reflect the cleared badges.
                    adapter.notifyDataSetChanged()
                }
                .show()
    }

    private inner class BadgeGroupsAdapter : RecyclerView.Adapter<TrailsListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrailsListAdapter.ViewHolder {
            val holder = TrailsListAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.trails_row, parent, false))
            TrailsListAdapter.styleRow(holder)
            return holder
        }

        override fun getItemCount(): Int = badgeGroups.size

        override fun onBindViewHolder(holder: TrailsListAdapter.ViewHolder, position: Int) {
            val badgeGroup = badgeGroups[position]
            holder.title.text = badgeGroup.label
            // For example, 3 badges held in a group of 5 places shows "3 / 5".
            holder.detail.text = "${checkInManager.numberOfBadgesUserHasInBadgeGroup(badgeGroup)} / ${badgeGroup.numberOfPlaces}"
            // No image path, or a file that fails to decode, gives a null bitmap, clearing any
            // image left from a recycled row.
            holder.image.setImageBitmap(badgeGroup.badgeImagePath?.let { BitmapFactory.decodeFile(it) })
            // Set on every bind so a recycled row does not keep another group's dimming; only
            // groups whose badge the user holds are fully opaque.
            holder.itemView.alpha = if (checkInManager.userHasBadgeForBadgeGroup(badgeGroup)) 1f else NOT_COMPLETED_ALPHA
        }
    }

    companion object {
        private const val NOT_COMPLETED_ALPHA = 0.5f
    }
}
