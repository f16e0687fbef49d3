/*
 * Opens the rewards list by handing RewardsFragment to the shared fragment host.
 */
package uk.co.lanbetro.core.modules.rewards

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the list of rewards.
 */
class RewardsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = RewardsFragment()
}
