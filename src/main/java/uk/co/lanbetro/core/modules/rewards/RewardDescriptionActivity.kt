package uk.co.lanbetro.core.modules.rewards

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts one reward; the intent carries EXTRA_REWARD_BUNDLE_ID and EXTRA_REWARD_ID.
 */
class RewardDescriptionActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = RewardDescriptionFragment()
}
