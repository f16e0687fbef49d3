package uk.co.lanbetro.core.modules.trails

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the list of all trails.
 */
class TrailsListActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TrailsListFragment()
}
