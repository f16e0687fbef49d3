/*
 * Reads the badge groups once when the layout is set up and lists them through TagsListAdapter. A
 * tap asks the hosting MainActivity to show a PlacesListFragment, passing only that tag's id as
 * EXTRA_BADGES and its label as the title.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.places.PlacesListFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener

/**
 * The tags (badge groups) with their number of places; a tap shows the places of that tag.
 */
class TagsListFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.trails_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        contentView ?: return

        val tags = getBadgeGroups()

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.trails_list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = TagsListAdapter(tags)
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The same tags list backs the adapter, so the tapped position indexes it
                // directly.
                val tag = tags[position]
                val args = Bundle()
                args.putStringArrayList(PlacesListFragment.EXTRA_BADGES, arrayListOf(tag.id))
                args.putString(PlacesListFragment.EXTRA_TITLE, tag.label)
                (activity as? MainActivity)?.showFragment(PlacesListFragment(), null, args)
            }
        }))
    }
}
