/*
 * Hosts a BadgeGroupsFragment showing the badge groups and the user's progress.
 */
package uk.co.lanbetro.core.modules.badges

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the badge groups screen.
 */
class BadgeGroupsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = BadgeGroupsFragment()
}
