/*
 * Gives the base activity a new TrailInfoFragment each time createFragment is called.
 */
package uk.co.lanbetro.core.modules.trails

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts TrailInfoFragment; the intent carries EXTRA_TRAIL_BUNDLE_ID.
 */
class TrailInfoActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TrailInfoFragment()
}
