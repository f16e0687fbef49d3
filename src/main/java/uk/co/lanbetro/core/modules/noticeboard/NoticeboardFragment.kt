/*
 * Shows a noticeboard as a list of either news or events, and a two-tab selector switches between
 * them. setupContentLayout creates the views, the NoticeboardManager and the tap and tab
 * listeners, and it must run before onResume, which loads the data. Every change to the list goes
 * through updateVisibleItems, which filters, sorts, passes the result to the adapter and shows or
 * hides the empty view. The same result is kept in visibleItems so that tap positions map to the
 * rows shown.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.volley.VolleyError
import java.util.Calendar
import java.util.Date
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.quiz.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class NoticeboardFragment : BaseFragment() {

    private lateinit var emptyView: View
    private lateinit var emptyLabel: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: NoticeboardAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private val theme = Theme.getInstance()
    private val themePrefix = "modules.noticeboard"
    private lateinit var noticeboardManager: NoticeboardManager
    /**
     * Stays null until a load produces a result, and tab changes are ignored while it is null.
     */
    private var noticeboard: Noticeboard? = null
    private var showItemType = NoticeboardItemType.NEWS
    /**
     * Holds exactly what the adapter was last given, so the tap listener can turn a position back
     * into an item.
     */
    private var visibleItems: List<NoticeboardItem> = emptyList()

    override fun getContentLayout(): Int {
        return R.layout.activity_noticeboard
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Nothing below runs without a context or content view, and every lateinit field used
        // later is assigned only here.
        val context = context ?: return

        contentView?.let {
            emptyView = it.findViewById(R.id.lyt_empty)
            emptyLabel = it.findViewById(R.id.txt_empty)
            theme.applyColorToView("$themePrefix.background_color", emptyView)
            theme.applyToTextView(emptyLabel, "$themePrefix.empty_label_font", "$themePrefix.empty_label_color")

            val url = theme.getString("$themePrefix.url")
            noticeboardManager = NoticeboardManager(context, url)

            viewManager = LinearLayoutManager(context)
            viewAdapter = NoticeboardAdapter()
            recyclerView = it.findViewById<RecyclerView>(R.id.rcv_noticeboard_items).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }
            recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // Taps on positions past the current list are dropped.
                    if (position < visibleItems.size) {
                        showItemLink(visibleItems[position])
                    }
                }
            }))

            val tabSelector = contentView.findViewById<TabLayout>(R.id.tabs_type_selector)
            tabSelector.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    noticeboard?.let {
                        // Only tab position 1 selects events; any other tab, or a null tab,
                        // selects news.
                        showItemType = if (tab != null && tab.position == 1) NoticeboardItemType.EVENT else NoticeboardItemType.NEWS
                        updateVisibleItems(it)
                    }
                }
                override fun onTabReselected(tab: TabLayout.Tab?) { }
                override fun onTabUnselected(tab: TabLayout.Tab?) { }
            })

            theme.applyColorToView("$themePrefix.background_color", recyclerView)
        }
    }

    override fun onResume() {
        super.onResume()

        // This is captured before the load replaces noticeboard. The returned value is rendered
        // directly only when nothing was loaded before, and on later resumes only the callback
        // redraws.
        val dataSetChanged: Boolean = noticeboard == null

        this.noticeboard = noticeboardManager.loadNoticeboard { noticeboard, success, error: VolleyError? ->
            if (!success || noticeboard == null) {
                return@loadNoticeboard
            }
            this.noticeboard = noticeboard
            updateVisibleItems(noticeboard)
        }
        if (dataSetChanged) {
            noticeboard?.let {
                updateVisibleItems(it)
            }
        }
    }

    private fun showItemLink(item: NoticeboardItem) {
        val url = item.url
        if (url != null) {
            activity?.let {
                // Links are not opened once the activity is finishing.
                if (!it.isFinishing) {
                    handleUrl(it, url, null)
                }
            }
        }
    }

    private fun updateVisibleItems(noticeboard: Noticeboard) {
        visibleItems = sortedNoticeboardItems(noticeboard, showItemType)
        viewAdapter.updateItems(visibleItems)
        if (visibleItems.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            // The empty message matches the tab being shown.
            emptyLabel.text = if (showItemType == NoticeboardItemType.NEWS) theme.getString("$themePrefix.empty_news") else theme.getString("$themePrefix.empty_events")
        } else {
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Keeps items of the selected type and sorts them newest start first. News shows once it
     * starts before the end of today. Events stay until their end, or their start if there is no
     * end, falls before midnight today. For example, an event ending at 09:00 today still shows at
     * 20:00, but an event from yesterday with no end does not.
     */
    private fun sortedNoticeboardItems(noticeboard: Noticeboard, type: NoticeboardItemType): List<NoticeboardItem> {
        val now = Date()
        val startOfDay = startOfDay(now)
        val endOfDay = endOfDay(now)
        return noticeboard.data.filter {
            if (it.type != showItemType) false
            else {
                if (it.type == NoticeboardItemType.NEWS) {
                    it.start < endOfDay
                } else {
                    (it.end ?: it.start) >= startOfDay
                }
            }
        }.sortedByDescending { it.start }
    }

    /**
     * Uses the device's default time zone, so "today" means the local calendar day.
     */
    private fun startOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    private fun endOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The last millisecond of the day lets news dated later today count as started.
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        return calendar.time
    }

}
