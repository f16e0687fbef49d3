package uk.co.lanbetro.core.modules.trails

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.destinatorselector.TrailsListAdapter
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Lists every trail; a tap opens it as a wt://trail link (info screen or map, per the theme).
 */
class TrailsListFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without a context or a content view, nothing is set up and the screen stays empty.
        val ctx = context ?: return
        contentView ?: return

        // The same trails list backs both the adapter and the tap handler, so a tapped row's
        // position indexes straight into it.
        val trails = LanbeTroBundleManager.getBundles(ctx, TrailBundle.CONTAINER, null, TrailBundle::class.java)

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.trails_list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = TrailsListAdapter(trails, null)
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                val act = activity ?: return
                handleUrl(act, "wt://trail/" + trails[position].bundleId, null)
            }
        }))

        // The title is set on the hosting activity only while one is attached.
        activity?.title = Theme.getInstance().getString("modules.trails.title")
    }
}
