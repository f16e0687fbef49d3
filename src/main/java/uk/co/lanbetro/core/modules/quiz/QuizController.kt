/*
 * Runs a quiz as a chain of AlertDialogs over a QuizContext loaded at construction. showIntro
 * marks the quiz as started and opens showList. Picking a question opens showQuestion, which
 * stores the chosen answer and goes on to showResult. OK in showResult and Cancel in showQuestion
 * both go back to showList. Answers are kept in QuizContext's preferences, so the marks and the
 * score include earlier sessions.
 */
package uk.co.lanbetro.core.modules.quiz

import android.app.Activity
import android.app.AlertDialog
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser

/**
 * Shows a quiz in dialogs: the intro, which starts it, and the list of its questions with the
 * score. A question shows its answers; the one picked is kept and marked right or wrong.
 */
class QuizController(quizId: String, private val activity: Activity) {

    /**
     * If the asset's JSON cannot be read, load keeps an empty title and no questions, so the list
     * comes up empty.
     */
    private val quiz = QuizContext(activity).apply { load(quizId) }

    fun showIntro() {
        AlertDialog.Builder(activity)
                .setTitle(quiz.title)
                .setMessage(quiz.intro)
                .setPositiveButton(R.string.misc_quiz_start) { _, _ ->
                    quiz.setQuizStarted()
                    showList()
                }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .show()
    }

    fun showList() {
        val items = quiz.questions.indices.map { i ->
            val mark = when {
                // An unanswered question (answerFor gives -1) gets a bullet, a right answer a tick
                // and a wrong one a cross.
                quiz.answerFor(i) == -1 -> "\u2022"
                quiz.isAnsweredRight(i) -> "\u2713"
                else -> "\u2717"
            }
            "$mark ${quiz.questions[i].text}"
        }

        // The title fills the misc_quiz_score string with the quiz title, the number of right
        // answers and the number of questions.
        AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.misc_quiz_score, quiz.title, quiz.score(), quiz.questions.size))
                .setItems(items.toTypedArray()) { _, which -> showQuestion(which) }
                .setNegativeButton(Localiser.stringForIdentifier("BaseOK"), null)
                .show()
    }

    private fun showQuestion(index: Int) {
        val question = quiz.questions[index]
        // The answer given before is preselected; -1 preselects none.
        AlertDialog.Builder(activity)
                .setTitle(question.text)
                .setSingleChoiceItems(question.answers.toTypedArray(), quiz.answerFor(index)) { dialog, which ->
                    quiz.setAnswer(index, which)
                    // The dialog is dismissed explicitly, because a tap on a single-choice item
                    // does not close the dialog by itself.
                    dialog.dismiss()
                    showResult(index)
                }
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel")) { _, _ -> showList() }
                .show()
    }

    private fun showResult(index: Int) {
        val question = quiz.questions[index]
        val message = if (quiz.isAnsweredRight(index)) {
            activity.getString(R.string.misc_quiz_right)
        } else {
            activity.getString(R.string.misc_quiz_wrong, question.answers[question.rightAnswer])
        }

        // The dialog cannot be cancelled, so OK is the only way out, and it always returns to the
        // list.
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> showList() }
                .setCancelable(false)
                .show()
    }
}
