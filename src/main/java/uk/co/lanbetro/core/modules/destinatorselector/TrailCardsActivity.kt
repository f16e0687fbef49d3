package uk.co.lanbetro.core.modules.destinatorselector

import android.support.v4.app.Fragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the trail cards; the intent may carry ARG_TRAIL_IDS and ARG_PRIMARY_TRAIL_ID.
 */
class TrailCardsActivity : BaseFragmentActivity() {

    override fun createFragment(): Fragment = TrailCardsFragment()
}
