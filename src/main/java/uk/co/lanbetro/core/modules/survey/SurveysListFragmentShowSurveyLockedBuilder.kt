package uk.co.lanbetro.core.modules.survey

import android.support.v4.app.FragmentActivity
import android.content.DialogInterface
import uk.co.lanbetro.core.model.Survey
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Opens the survey's unavailable link from the survey locked dialog.
 */
class SurveysListFragmentShowSurveyLockedBuilder internal constructor(private val activity: FragmentActivity, private val data: Survey) : DialogInterface.OnClickListener {
    /** Called when the button is clicked. */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Opens the link regardless of which button index was clicked; the null third argument is
        // passed as given.
        handleUrl(activity, data.availability.unavailableLinkUrl, null)
    }
}
