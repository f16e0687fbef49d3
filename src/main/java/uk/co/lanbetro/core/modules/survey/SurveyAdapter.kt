/*
 * Turns the view model's flat item list into RecyclerView rows. The layout and theme are chosen
 * from each item's type when a holder is created, and text and state are filled on bind. Option
 * clicks write the choice to the view model and redraw that question's options. The title row
 * loads its description in a WebView whose finished height goes to onResize; descriptionHeight and
 * the WebView tag together keep the resize and the rebind from repeating without end.
 */
package uk.co.lanbetro.core.modules.survey

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * Rows of a survey: the title (with its HTML description and link), each question followed by its
 * options, and the submit button.
 * @param onLink Called with the URL of a link tapped in the description or the link button.
 * @param onResize Called with the position and new content height of a row whose content finished
 * loading after it was laid out.
 * @param onSubmit Called when the submit button is tapped.
 */
class SurveyAdapter(
        private val viewModel: SurveyViewModel,
        private val onLink: (String?) -> Unit,
        private val onResize: (Int, Int) -> Unit,
        private val onSubmit: () -> Unit
) : RecyclerView.Adapter<SurveyAdapter.ViewHolder>() {

    /**
     * Holds no view references; each bind looks its views up again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The last description height reported, or -1 before any report, so the first finished load
     * that has a position is reported. Shared by every title holder this adapter creates.
     */
    private var descriptionHeight = -1

    override fun getItemCount(): Int {
        return viewModel.items.size
    }

    /**
     * The item type's value is the view type, so onCreateViewHolder must map the same values; any
     * value it does not match gets the submit layout.
     */
    override fun getItemViewType(position: Int): Int {
        return viewModel.items[position].type.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            SurveyViewModel.ItemType.TITLE.value -> R.layout.survey_title_item
            SurveyViewModel.ItemType.QUESTION.value -> R.layout.survey_question_item
            SurveyViewModel.ItemType.OPTION.value -> R.layout.survey_option_item
            else -> R.layout.survey_submit_item
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = ViewHolder(view)

        val theme = Theme.getInstance()
        // Theming happens once per holder here rather than on every bind, since it depends only on
        // the row type.
        when (viewType) {
            SurveyViewModel.ItemType.TITLE.value -> {
                theme.applyToTextView(view.findViewById<View>(R.id.txtSurveyTitle) as TextView, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")
                theme.themeButton(view.findViewById<View>(R.id.btnSurveyLink) as Button, null)

                val webView = view.findViewById<View>(R.id.webSurveyDescription) as WebView
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        onLink(url)
                        // Returning true keeps the WebView from navigating, so a tapped link goes
                        // only to onLink.
                        return true
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // The position is read when the load finishes, not when the holder is
                        // created, because the holder may have moved or been detached; NO_POSITION
                        // skips the report.
                        val position = holder.adapterPosition
                        // Reported only when the height changed, as the refresh may bind a new
                        // holder that loads the description again.
                        if (view != null && position != RecyclerView.NO_POSITION && view.contentHeight != descriptionHeight) {
                            descriptionHeight = view.contentHeight
                            onResize(position, view.contentHeight)
                        }
                    }
                }
            }
            // Question and option layouts have a bare TextView or RadioButton at the root, so the
            // view itself is cast.
            SurveyViewModel.ItemType.QUESTION.value ->
                theme.applyToTextView(view as TextView, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")
            SurveyViewModel.ItemType.OPTION.value ->
                theme.applyToTextView(view as TextView, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
            else ->
                theme.themeButton(view.findViewById<View>(R.id.btnSurveySubmit) as Button, null)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = viewModel.items[position]
        val view = holder.itemView

        when (item.type) {
            SurveyViewModel.ItemType.TITLE -> {
                val data = viewModel.data
                (view.findViewById<View>(R.id.txtSurveyTitle) as TextView).text = Localiser.translate(data.title)

                val webView = view.findViewById<View>(R.id.webSurveyDescription) as WebView
                val description = data.description
                // The WebView is only hidden and its tag is kept, so if the same HTML comes back
                // later it is not reloaded.
                if (description == null) {
                    webView.visibility = View.GONE
                } else {
                    webView.visibility = View.VISIBLE
                    // Loaded once: reloading on the rebind that follows onResize would loop.
                    val html = Localiser.translate(description)
                    // The tag holds the last HTML loaded into this WebView, so a rebind with the
                    // same translated text skips both the load and the onPageFinished it would
                    // trigger.
                    if (webView.tag != html) {
                        webView.tag = html
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                    }
                }

                val linkButton = view.findViewById<View>(R.id.btnSurveyLink) as Button
                val linkUrl = viewModel.linkUrl()
                if (linkUrl == null) {
                    linkButton.visibility = View.GONE
                } else {
                    linkButton.visibility = View.VISIBLE
                    linkButton.text = Localiser.translate(data.linkTitle ?: linkUrl)
                    // The URL is read again at click time rather than captured from this bind.
                    linkButton.setOnClickListener { onLink(viewModel.linkUrl()) }
                }
            }

            SurveyViewModel.ItemType.QUESTION -> {
                (view as TextView).text = Localiser.translate(viewModel.question(item.index1!!).title)
            }

            SurveyViewModel.ItemType.OPTION -> {
                val questionIndex = item.index1!!
                val answerIndex = item.index2!!
                val radioButton = view as RadioButton
                radioButton.text = Localiser.translate(viewModel.answer(questionIndex, answerIndex).title)
                radioButton.isChecked = viewModel.answerSelected(questionIndex, answerIndex)
                radioButton.setOnClickListener {
                    viewModel.setAnswerSelected(questionIndex, answerIndex)
                    // Redraw every option of this question so the previous choice is cleared.
                    val firstOption = holder.adapterPosition - answerIndex
                    notifyItemRangeChanged(firstOption, viewModel.numberOfAnswers(questionIndex))
                }
            }

            SurveyViewModel.ItemType.SUBMIT -> {
                val button = view.findViewById<View>(R.id.btnSurveySubmit) as Button
                // A null submitTitle falls back to the localised Survey.Submit string.
                button.text = Localiser.translate(viewModel.data.submitTitle ?: Localiser.stringForIdentifier("Survey.Submit"))
                // A survey already sent cannot be sent again.
                button.isEnabled = !viewModel.state.submitted
                button.setOnClickListener { onSubmit() }
            }
        }
    }
}
