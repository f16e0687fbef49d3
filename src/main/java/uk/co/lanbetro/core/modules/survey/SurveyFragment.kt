/*
 * Shows a survey, looked up by the id in the fragment arguments, as a RecyclerView list, then
 * submits the answers to Firestore. setupContentLayout builds the view model from the survey
 * bundle and its saved state and wires the adapter's callbacks. The adapter's submit callback
 * leads to submitSurvey. Confirming that dialog runs sendAnswers, which signs in anonymously, adds
 * the answers as a document, and then ends in surveySent or sendError. Survey state goes back
 * through SurveyBundleManager on every pause and after a successful send.
 */
package uk.co.lanbetro.core.modules.survey

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.utils.handleUrl

class SurveyFragment : BaseFragment() {

    companion object {
        /**
         * Argument key for the survey id. Without it, setup returns early and no list is built.
         */
        const val ARG_SURVEY_ID = "SURVEY_ID"
    }

    private lateinit var viewModel: SurveyViewModel
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: SurveyAdapter
    private lateinit var surveyManager: SurveyBundleManager
    private lateinit var recyclerView: RecyclerView

    override fun getContentLayout(): Int = R.layout.activity_survey

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        val context = context ?: return
        contentView ?: return
        // Each early return leaves the lateinit fields unset, so later code must check
        // isInitialized before using them, as onPause does.
        val surveyId = arguments?.getString(ARG_SURVEY_ID) ?: return
        this.surveyManager = SurveyBundleManager(context)
        val surveyBundle = this.surveyManager.survey(surveyId) ?: return

        val activity = activity
        if (activity != null) {

            // The title falls back to "Survey" when the bundle has no data or no title; either
            // value is then translated.
            val title = surveyBundle?.data?.title ?: "Survey"
            activity.setTitle(Localiser.translate(title))
        }

        // Previously saved answers are read back through the same manager that onPause and
        // surveySent write to.
        val surveyState = surveyManager.retrieveSurveyState(context, surveyBundle)
        // viewModel is assigned after surveyManager, so once viewModel is initialized,
        // surveyManager is too.
        this.viewModel = SurveyViewModel(surveyBundle, surveyState)

        // use a linear layout manager
        this.viewManager = LinearLayoutManager(context)

        // specify the adapter
        this.viewAdapter = SurveyAdapter(
                this.viewModel,
                { url ->
                    // handle wt links
                    if (url != null) {
                        // Links from survey rows go to the shared URL handler with the hosting
                        // activity; they are ignored while the fragment is detached.
                        getActivity()?.let { handleUrl(it, url, null) }
                    }
                },
                { position, _ ->
                    // refresh the row whose content size changed
                    recyclerView.post { viewAdapter.notifyItemChanged(position) }
                },
                { submitSurvey() }
        )

        // view
        val rcvSurvey = contentView.findViewById<RecyclerView>(R.id.rcvSurvey) as RecyclerView
        rcvSurvey.apply {
            // This tells RecyclerView that its own size does not depend on the adapter's contents.
            // Only rows are refreshed when content changes.
            this.setHasFixedSize(true)
            this.layoutManager = viewManager
            this.adapter = this@SurveyFragment.viewAdapter
        }

        // The adapter's row-refresh callback reads this field. Its post call defers
        // notifyItemChanged to a later pass of the UI thread instead of running it inside the
        // adapter callback.
        this.recyclerView = rcvSurvey
    }

    private fun submitSurvey() {

        // validate
        val title: String?
        val message: String?
        val cancelLocalizationKey: String
        // Each branch fills in every dialog value, so a single alert call serves both cases.
        val confirmTitle: String?
        val confirmHandler: (() -> Unit)?

        if (viewModel.allQuestionsAnswered()) {

            // confirm submit
            title = viewModel.data.submitConfirmTitle
            message = viewModel.data.submitConfirmMessage
            cancelLocalizationKey = "BaseCancel"
            confirmTitle = viewModel.data.submitConfirmButton
            // Answers are sent only from the dialog's confirm button, never directly.
            confirmHandler = { sendAnswers() }

        } else {

            // show message
            title = viewModel.data.missingTitle
            message = viewModel.data.missingMessage
            cancelLocalizationKey = "BaseOK"
            // With no confirm title, alert adds no positive button, so the dialog only offers OK.
            confirmTitle = null
            confirmHandler = null
        }

        alert(
                title = title,
                message=message,
                cancelLocalizationKey = cancelLocalizationKey,
                confirmTitle = confirmTitle,
                confirmHandler = confirmHandler
        )
    }


    private fun sendAnswers() {

        val context = context ?: return

        // show progress dialog
        val message = Localiser.stringForIdentifier("Survey.Sending") ?: "Sending your answers"
        // Each outcome below dismisses this dialog before showing the result.
        val progressDialog = ProgressDialog.create(context, message)
        progressDialog.show()

        // authenticate anonymously then send answers to firestore
        val auth = FirebaseAuth.getInstance()
        // Sign-in must finish before the write. A failure in either step ends in sendError.
        auth.signInAnonymously().addOnCompleteListener(object : OnCompleteListener<AuthResult> {

            override fun onComplete(task: Task<AuthResult>) {

                if (task.isSuccessful) {

                    // add stores the answers as a new document with a generated id, so each
                    // successful submission creates another document.
                    FirebaseFirestore.getInstance().collection(viewModel.data.collection)
                            .add(viewModel.state.answers as Map<String, Any>)
                            .addOnSuccessListener(object : OnSuccessListener<DocumentReference> {

                                override fun onSuccess(documentReference: DocumentReference?) {

                                    // The progress dialog is dismissed before the result dialog
                                    // appears.
                                    progressDialog.dismiss()

                                    // succeeded
                                    surveySent()
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {

                                override fun onFailure(e: Exception) {

                                    progressDialog.dismiss()

                                    // failed
                                    sendError()
                                }
                            })

                } else {

                    progressDialog.dismiss()

                    // failed
                    sendError()
                }
            }
        })
    }

    private fun surveySent() {

        val context = context ?: return
        // If the fragment has lost its context or activity by the time the write succeeds, nothing
        // is recorded or shown.
        val activity = activity ?: return

        // mark that this survey has been sent
        this.viewModel.state.submitted = true
        // The submitted flag is saved at once rather than waiting for onPause.
        this.surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state)

        // show a message on completion
        val builder = AlertDialog.Builder(context)
                .setTitle(Localiser.translate(viewModel.data.title))
                .setMessage(Localiser.translate(viewModel.data.submitThankyou))

        // add action
        val actionTitle = viewModel.data.submitActionTitle
        // The extra button appears only when the survey defines an action title; it opens
        // submitActionUrl through the shared URL handler.
        if (actionTitle != null) {
            builder.setPositiveButton(
                    Localiser.translate(actionTitle),
                    DialogInterface.OnClickListener {
                        _, _ -> uk.co.lanbetro.core.utils.handleUrl(activity, this@SurveyFragment.viewModel.data.submitActionUrl!!, null)
                    }
            )
        }

        // OK finishes the whole hosting activity, not just the dialog.
        builder.setNeutralButton(
                Localiser.stringForIdentifier("BaseOK"),
                DialogInterface.OnClickListener { _, _ -> activity.finish() }
        )

        builder.show()
    }

    private fun sendError() {

        // The message is written as an embedded key, which alert resolves through
        // Localiser.translate; the cancel key instead goes through stringForIdentifier.
        this.alert(title = this.viewModel.data.title, message = "{\$Survey.SendError\$}", cancelLocalizationKey = "BaseOK", confirmTitle = null, confirmHandler = null)
    }

    /**
     * Title and message are translated, while the cancel label is looked up by identifier. A
     * negative button with a null listener only dismisses the dialog.
     */
    private fun alert(title: String?, message: String?, cancelLocalizationKey: String?, confirmTitle: String?, confirmHandler: (() -> Unit)?) {

        val context = context ?: return

        val builder = AlertDialog.Builder(context)
                .setTitle(Localiser.translate(title))
                .setMessage(Localiser.translate(message))

        if (cancelLocalizationKey != null) {

            builder.setNegativeButton(
                    Localiser.stringForIdentifier(cancelLocalizationKey),
                    null
            )
        }

        // The confirm button is added only when a title is given. If confirmHandler is null,
        // clicking it only dismisses the dialog.
        if (confirmTitle != null) {

            builder.setPositiveButton(
                    Localiser.translate(confirmTitle),
                    // this will only be executed when the confirm button is clicked
                    DialogInterface.OnClickListener { _, _ -> confirmHandler?.invoke() }
            )
        }

        builder.show()
    }

    override fun onPause() {
        super.onPause()

        // Saving on every pause keeps answers when the user leaves the screen before submitting.
        val context = context ?: return
        // A setup that ended early has no survey to save.
        if (!this::viewModel.isInitialized) return
        // save state
        this.surveyManager.updateSurveyState(context, this.viewModel.survey, this.viewModel.state)
    }
}
