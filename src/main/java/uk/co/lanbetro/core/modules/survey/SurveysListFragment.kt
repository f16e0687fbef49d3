/*
 * Creates a SurveyBundleManager and the list adapter when the layout is set up, then rebuilds the
 * rows from the manager on each resume. A tap checks availability again. An available survey
 * starts SurveyActivity with its bundle id; a locked one opens a dialog with the locked message
 * and, when the survey has a link title, a link button.
 */
package uk.co.lanbetro.core.modules.survey

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Lists the surveys on the device. An available survey opens in SurveyActivity; a locked one
 * shows why, with an optional link.
 */
class SurveysListFragment : BaseFragment() {

    /**
     * Both are set in setupContentLayout and read by onResume and showSurvey, so reading them
     * before that setup throws UninitializedPropertyAccessException.
     */
    private lateinit var surveyManager: SurveyBundleManager
    private lateinit var viewAdapter: SurveysListAdapter

    override fun getContentLayout(): Int = R.layout.survey_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        contentView ?: return

        surveyManager = SurveyBundleManager(context)
        viewAdapter = SurveysListAdapter { showSurvey(it) }

        (contentView.findViewById<View>(R.id.rcvSurveys) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }

        Theme.getInstance().applyColorToView("general.ui_screen_background_color", contentView)
    }

    override fun onResume() {
        super.onResume()

        // Refreshed on every resume: a survey may have been sent or unlocked meanwhile.
        val context = context ?: return
        // Surveys without data are left out, so every listed survey has the data that the locked
        // dialog returns early without.
        val rows = surveyManager.surveys().filter { it.data != null }.map {
            SurveysListAdapter.Row(it, surveyManager.isSurveyAvailable(context, it), surveyManager.retrieveSurveyState(context, it).submitted)
        }
        viewAdapter.updateItems(rows)
    }

    private fun showSurvey(survey: SurveyBundle) {
        val context = context ?: return

        // Availability is checked again here rather than taken from the row, because it may have
        // changed since the last resume.
        if (surveyManager.isSurveyAvailable(context, survey)) {
            val intent = Intent(context, SurveyActivity::class.java)
            intent.putExtra(SurveyFragment.ARG_SURVEY_ID, survey.bundleId)
            startActivity(intent)
        } else {
            showSurveyLocked(survey)
        }
    }

    private fun showSurveyLocked(survey: SurveyBundle) {
        val activity = activity ?: return
        val data = survey.data ?: return

        val builder = AlertDialog.Builder(activity)
                .setTitle(Localiser.translate(data.title))
                .setMessage(Localiser.translate(data.availability.unavailableMessage))
                .setNegativeButton(Localiser.stringForIdentifier("BaseOK"), null)

        val linkTitle = data.availability.unavailableLinkTitle
        if (linkTitle != null) {
            builder.setPositiveButton(Localiser.translate(linkTitle), SurveysListFragmentShowSurveyLockedBuilder(activity, data))
        }

        builder.show()
    }
}
