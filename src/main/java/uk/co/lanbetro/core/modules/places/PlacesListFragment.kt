/*
 * Lists place page bundles loaded from the bundle manager, keeping only those matching any
 * requested badge group and dropping pin-only places, and opens a place screen when a row is
 * tapped. setupContentLayout builds the adapter and click handling; onCreateOptionsMenu then reads
 * the theme to build the available sort orders and calls sortPlaces. sortPlaces applies the
 * section filter and the current sort, hands the result to the adapter, shows only the current
 * order's icon and stores the result in mFilteredPlaces, which row taps index into. Tapping the
 * sort icon cycles orders, the section dialog changes the filter, and location updates refresh
 * shown distances.
 */
package uk.co.lanbetro.core.modules.places

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import java.util.Collections

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.AlphaComparator
import uk.co.lanbetro.core.activities.classes.DistanceComparator
import uk.co.lanbetro.core.activities.classes.RouteOrderComparator
import uk.co.lanbetro.core.adapters.PlacesListAdapter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.theme.Theme

class PlacesListFragment : BaseFragment() {

    var mListAdapter: PlacesListAdapter? = null

    var mAllPlaces: List<PageBundle>? = null

    /**
     * Replaced in setup by lastLocation, so this placeholder is only seen before
     * setupContentLayout runs.
     */
    var mReferenceLocation: Location? = Location("refloc")

    // these are the places that appear in the screen
    private var mFilteredPlaces: List<PageBundle>? = null

    var dstHandler: Handler? = null

    /**
     * An index into mAvailableSortOrder, not an enum ordinal; starting at 0 makes the first
     * configured sorter the default.
     */
    var mCurrentSortOrder = 0

    /**
     * Parallel to mAvailableSortOrderMenuItems: entry i there is the icon for sort order i, and
     * sortPlaces relies on the shared indices.
     */
    var mAvailableSortOrder: MutableList<SortOrder>? = null
    private var mAvailableSortOrderMenuItems: ArrayList<MenuItem>? = null

    private var mFilterBySectionMenuItem: MenuItem? = null
    /**
     * Null means every section is shown.
     */
    private var mFilteredSection: String? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_places_list
    }

    override fun setupContentLayout(contentLayout: View?, savedInstanceState: Bundle?) {
        if (contentLayout == null) {
            return
        }

        setHasOptionsMenu(true)

        val title = arguments?.getString(EXTRA_TITLE, null)

        if (title != null)
            activity!!.setTitle(title)
        else
            activity!!.setTitle(Theme.getInstance().getString("modules.page.place_title"))

        val listView = contentLayout.findViewById(R.id.elementList) as ListView

        listView.dividerHeight = 0
        listView.setDivider(null)

        // NB: The filter bundles to appear in the list are currently only applied here, at setup time.
        // This will need to be changed if the list needs to update to reflect bundle filters applied
        // after creation time.

        mAllPlaces =
            LanbeTroBundleManager.getBundles(activity, "PageBundles", "place", PageBundle::class.java) as ArrayList<PageBundle>

        // filterPlacesByBadges reads mAllPlaces, so the load above must come first.
        mAllPlaces = filterPlacesByBadges()

        mAllPlaces = mAllPlaces?.filter { !it.isPinOnly() }

        // mFilteredSection is still null here, so this is the same list as mAllPlaces until a sort
        // or filter runs.
        mFilteredPlaces = filterPlacesBySection()

        mListAdapter = PlacesListAdapter(activity!!, mAllPlaces)

        mReferenceLocation = lastLocation

        mListAdapter!!.setReferenceLocation(mReferenceLocation)

        listView.adapter = mListAdapter

        Theme.getInstance().applyColorToView("general.ui_screen_background_color", listView)

        listView.cacheColorHint = Color.WHITE

        // Row position i indexes mFilteredPlaces, which sortPlaces keeps in the adapter's order;
        // getOrNull ignores taps past its end.
        listView.setOnItemClickListener { parent, view, i, l ->
            mFilteredPlaces?.getOrNull(i)?.let {
                val intent = Intent(activity, PlaceActivity::class.java)

                intent.putExtra(RichContentFragment.EXTRA_PAGE_ID, it.bundleId)

                startActivity(intent)
            }
        }

        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            // Handler() binds to the looper of the thread running setup, so the posted refresh
            // below runs there rather than on the new thread.
            dstHandler = Handler()

            // Refreshes the shown distances on the UI thread
            val updateDst = object : Runnable {
                override fun run() {
                    // The thread runs this once, posting a single distance refresh.
                    dstHandler?.post {
                        mListAdapter?.setReferenceLocation(lastLocation)
                        mListAdapter?.notifyDataSetChanged()
                    }
                }
            }
            val thread = Thread(updateDst)
            thread.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws rows on return, e.g. so distances reflect any location change while paused.
        mListAdapter?.notifyDataSetChanged()
    }

    // Keeps only the places having one of the requested badge groups, if any were given.
    private fun filterPlacesByBadges(): List<PageBundle>? {
        // Without EXTRA_BADGES the list is returned unchanged.
        val badgesFilter = arguments?.getStringArrayList(EXTRA_BADGES)
        return if (badgesFilter != null) {
            val filteredResult = ArrayList<PageBundle>()
            mAllPlaces!!.forEach {
                for (badge in it.badgeGroups)
                    if (badgesFilter.contains(badge)) {
                        filteredResult.add(it)
                        // Stops after the first matching badge so a place is added once; with
                        // filter ["a"] and badges ["a","a"] it appears once.
                        break
                    }
            }

            filteredResult
        }
        else
            mAllPlaces
    }

    private fun filterPlacesBySection() : List<PageBundle>? {
        // With no section chosen this returns mAllPlaces itself, so sorting the result also
        // reorders mAllPlaces.
        if (mFilteredSection == null)
            return mAllPlaces

        return mAllPlaces?.filter { it.section == mFilteredSection }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.activity_places_list, menu)

        val sortByAlphaMenuItem = menu!!.findItem(R.id.action_sort_abc)
        // All sort icons start hidden; sortPlaces shows just the one for the current order.
        sortByAlphaMenuItem.setVisible(false)

        val sortByDistanceMenuItem = menu.findItem(R.id.action_sort_distance)
        sortByDistanceMenuItem.setVisible(false)

        val sortByRouteMenuItem = menu.findItem(R.id.action_sort_route)
        sortByRouteMenuItem.setVisible(false)

        mFilterBySectionMenuItem = menu.findItem(R.id.action_section_filter)

        // The section filter needs the partial sync section lists used by showSectionFilter.
        if (!Theme.getInstance().getBoolean("modules.partial_sync.enabled"))
            mFilterBySectionMenuItem!!.setVisible(false)

        mAvailableSortOrder = ArrayList()
        mAvailableSortOrderMenuItems = ArrayList()

        // Without a theme entry the default is distance first, then alphabetical.
        val availableSorters = if (Theme.getInstance().has("modules.places.sort_by"))
            Theme.getInstance().getList("modules.places.sort_by", String::class.java)
        else
            listOf("dist", "abc")

        // Unknown names are skipped, and a repeated name adds its order and icon again.
        for (sortBy in availableSorters!!) {
            when (sortBy) {
                "route" -> {
                    mAvailableSortOrder!!.add(SortOrder.ROUTE)
                    mAvailableSortOrderMenuItems!!.add(sortByRouteMenuItem)
                }
                "dist" -> {
                    // Show the sort icon if we have a location, else stay hidden
                    if (lastLocation != null) {
                        mAvailableSortOrder!!.add(SortOrder.DISTANCE)
                        mAvailableSortOrderMenuItems!!.add(sortByDistanceMenuItem)
                    }
                }
                "abc" -> {
                    mAvailableSortOrder!!.add(SortOrder.ALPHA)
                    mAvailableSortOrderMenuItems!!.add(sortByAlphaMenuItem)
                }
            }
        }

        // Tint the menu icons
        for (i in 0..menu.size() - 1) {
            val menuItem = menu.getItem(i)
            menuItem.icon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)
        }

        // Applies the default order now that the available orders are known.
        sortPlaces()
    }

    private fun sortPlaces() {
        // Nothing to sort or show if the places were never loaded.
        var places = filterPlacesBySection() ?: return

        // mCurrentSortOrder indexes mAvailableSortOrder. If the theme lists no known sorter, or
        // only "dist" without a location, the list is empty and the places keep their order.
        val sortOrder = mAvailableSortOrder!!.getOrNull(mCurrentSortOrder)

        // Each comparator sorts the list in place.
        when (sortOrder) {
            SortOrder.ALPHA -> Collections.sort(places, AlphaComparator())
            // Distance is measured from lastLocation at the moment of sorting, not from
            // mReferenceLocation.
            SortOrder.DISTANCE -> Collections.sort(places, DistanceComparator(lastLocation))
            SortOrder.ROUTE -> Collections.sort(places, RouteOrderComparator())
            null -> {}
        }

        mListAdapter?.updatePlaces(places)

        // Flip the icons
        for ((i, menuItem) in mAvailableSortOrderMenuItems!!.withIndex())
            // With orders [DISTANCE, ALPHA] and index 0, only the distance icon is visible;
            // tapping it advances to alphabetical.
            menuItem.isVisible = i == mCurrentSortOrder

        // And, toast the owner
        if (context != null && sortOrder != null)
            // Skipped when no order applies, since then there is no icon at that index.
            Toast.makeText(context, mAvailableSortOrderMenuItems!![mCurrentSortOrder].title, Toast.LENGTH_SHORT).show()

        // Keeps row taps aligned with the list just handed to the adapter.
        mFilteredPlaces = places
    }

    private fun changeSelectedFilter(sectionId: String?, sectionName: String?) {
            mFilteredSection = sectionId

            // Re-runs the current sort over the newly filtered section rather than resetting the
            // order.
            sortPlaces()

            if (mFilteredSection == null)
                // The icon is swapped to show whether a filter is on, then re-tinted because the
                // new drawable is untinted.
                mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter)
            else
                mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter_on)

            mFilterBySectionMenuItem?.icon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)

            // Falls back to the default places title when the filter is cleared.
            activity!!.setTitle(sectionName ?: Theme.getInstance().getString("modules.page.place_title"))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_sort_abc, R.id.action_sort_distance, R.id.action_sort_route -> {
                // Wraps around the available orders: with two, the index goes 0, 1, 0.
                mCurrentSortOrder = mCurrentSortOrder +1
                mCurrentSortOrder = mCurrentSortOrder % mAvailableSortOrder!!.size

                sortPlaces()
                return true
            }
            R.id.action_section_filter -> {
                showSectionFilter()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showSectionFilter() {
        val builder = AlertDialog.Builder(context ?: return)

        // Ids and names are paired by position, so both theme lists must have the same order and
        // length.
        val sectionIds = Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java)
        val sectionNames = Theme.getInstance().getList("modules.partial_sync.section_names", String::class.java)

        builder.setTitle("Shows places in...")

        val adapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice)

        sectionNames.forEach { adapter.add(it) }

        // which is the tapped row, used to pick both the id and its display name.
        builder.setAdapter(adapter) { dialog, which -> changeSelectedFilter(sectionIds!![which], sectionNames!![which]) }

        // Clears the filter and restores the default title.
        builder.setNegativeButton("Show All Places") { dialog, which ->
            changeSelectedFilter(null, null)
        }


        builder.show()
    }

    override fun locationUpdated() {
        super.locationUpdated()

        // Follows the same theme switch as the setup refresh, so distances stay unchanged when
        // they are hidden.
        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            mListAdapter!!.setReferenceLocation(lastLocation)
            mListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Values are added to mAvailableSortOrder in the order the theme lists them.
     */
    enum class SortOrder {
        ALPHA,
        DISTANCE,
        ROUTE
    }

    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_BADGES = "EXTRA_BADGES"
    }
}
