/*
 * Shows trail bundles as a vertical list of cards. It lists the trail ids passed in the arguments,
 * or every bundle under "Trails" when that list is empty, and moves the primary trail to the top.
 * Tapping a card opens its trail info screen, unless the theme's redirect tag is in the trail's
 * badge groups, in which case it opens the themed redirect URL. The theme can also supply a
 * background colour and a top link button, and it sets the screen title.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TrailCardsFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: TrailsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun getContentLayout(): Int {
        return R.layout.activity_trail_cards
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        contentView ?: return

        // The key matches the extra that DestinationSelectorFragment.showTrailsList puts on the
        // intent.
        val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
        val primaryTrailId = getArgumentString(ARG_PRIMARY_TRAIL_ID, null)

        var trails = if (trailIds.size > 0) {
            // The hard cast throws if an id resolves to no bundle or to a bundle that is not a
            // TrailBundle.
            trailIds.map { trailId -> LanbeTroBundleManager.getBundle(ctx, trailId, "Trails", null, TrailBundle::class.java) as TrailBundle }
        } else {
            LanbeTroBundleManager.getBundles(ctx, "Trails", null, TrailBundle::class.java) as List<TrailBundle>
        }

        // Put the primary trail first
        trails = trails.sortedWith(compareBy { it.bundleId != primaryTrailId })

        viewManager = LinearLayoutManager(ctx)
        viewAdapter = TrailsListAdapter(trails, primaryTrailId)

        recyclerView = (contentView.findViewById<View>(R.id.rcvTrailsList) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // The tap position indexes the same sorted list given to the adapter, so both must keep
        // the same order.
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, pos: Int) {
                showTrail(trails[pos])
            }
        }))

        if (Theme.getInstance().has("modules.trails.background_color")) {
            contentView.setBackgroundColor(Theme.getInstance().getColor("modules.trails.background_color"))
        }

        configureLinkButton(contentView)

        activity?.title = Theme.getInstance().getString("modules.trails.title")
    }

    private fun configureLinkButton(contentView: View) {
        val theme = Theme.getInstance()
        // If the layout has no btnLink, the method returns without doing anything.
        val button = contentView.findViewById<Button>(R.id.btnLink) ?: return

        if (theme.has("modules.trails.list_top_button_text")) {
            theme.themeButton(button, null)
            button.text = theme.getString("modules.trails.list_top_button_text")

            val url = theme.getString("modules.trails.list_top_button_url")

            // The URL is read once, when the button is set up, and each tap reuses it.
            button.setOnClickListener{
                activity?.let { act -> handleUrl(act, url, null) }
            }
        } else {
            button.visibility = View.GONE
        }
    }

    private fun showTrail(trailBundle: TrailBundle) {
        val ctx = context ?: return
        val act = activity ?: return

        // Redirect happens only when both theme keys exist and the trail's badgeGroups contain the
        // tag.
        val redirect = (Theme.getInstance().has("modules.trails.redirect_url") && Theme.getInstance().has("modules.trails.redirect_tag")
                && trailBundle.badgeGroups.contains(Theme.getInstance().getString("modules.trails.redirect_tag")))

        if (redirect) {
            val url = Theme.getInstance().getString("modules.trails.redirect_url")
            handleUrl(act, url, null)

        } else {
            val intent = Intent (ctx, TrailInfoActivity::class.java)
            intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trailBundle.bundleId)
            startActivity(intent)
        }
    }

    companion object {
        const val ARG_TRAIL_IDS = "ARG_TRAIL_IDS"
        const val ARG_PRIMARY_TRAIL_ID = "ARG_PRIMARY_TRAIL_ID"
    }
}
