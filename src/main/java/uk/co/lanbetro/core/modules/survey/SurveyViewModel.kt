package uk.co.lanbetro.core.modules.survey

import uk.co.lanbetro.core.model.Survey
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyOption
import uk.co.lanbetro.core.model.SurveyQuestion
import uk.co.lanbetro.core.model.SurveyState

/**
 * View model for a survey.
 */
class SurveyViewModel(val survey: SurveyBundle, val state: SurveyState) {
    /** A type of item to be displayed in the question list. */
    enum class ItemType(val value: Int) {
        /** The survey title; no indices. */
        TITLE(0),
        /** Index is the question. */
        QUESTION(1),
        /** Indices are the question and the option, respectively. */
        OPTION(2),
        /** Button that allows the user to submit a completed survey. */
        SUBMIT(3)
    }

    /** An item to be displayed in the question list.
     * @param type Defines the type of item.
     * @param index1 A generic index. Exact meaning depends on type.
     * @param index2 A generic index. Exact meaning depends on type.
     */
    class Item(val type: ItemType, val index1: Int? = null, val index2: Int? = null)

    /** Items to be displayed in the question list. */
    val items: List<Item>

    /**
     * The list is built once here, so later changes to the bundle's questions or options do not
     * update items.
     */
    init {
        val list = arrayListOf<Item>()
        list.add(Item(ItemType.TITLE))

        /**
         * With no survey data the list holds only the title and submit items, yet the accessors
         * below throw because data asserts non-null.
         */
        survey.data?.questions?.forEachIndexed { questionIndex, question ->
            list.add(Item(ItemType.QUESTION, questionIndex))
            // Options follow their question directly, e.g. two questions with 3 and 2 options give
            // title, Q0, O0-0, O0-1, O0-2, Q1, O1-0, O1-1, submit: 9 items.
            question.options.forEachIndexed { answerIndex, _ ->
                list.add(Item(ItemType.OPTION, questionIndex, answerIndex))
            }
        }

        /**
         * Submit always comes last, after every question and option.
         */
        list.add(Item(ItemType.SUBMIT))
        items = list
    }

    /** The survey contained within the bundle. */
    val data: Survey
        get() = survey.data!!

    /** The survey's link URL. */
    fun linkUrl(): String? {
        return data.linkUrl
    }

    /** Checks whether the user has answered every question. */
    fun allQuestionsAnswered(): Boolean {
        // Compares counts only, so answers stored under ids that are not in this survey's
        // questions would still count toward the total.
        return state.answers.size == numberOfQuestions()
    }

    /** The number of questions in this survey. */
    fun numberOfQuestions(): Int {
        return data.questions.size
    }

    /** The number of possible answers to choose from.
     * @param questionIndex Zero-based index of the question.
     */
    fun numberOfAnswers(questionIndex: Int): Int {
        return data.questions[questionIndex].options.size
    }

    /** Retrieves a specific question.
     * @param questionIndex Zero-based index of the question.
     */
    fun question(questionIndex: Int): SurveyQuestion {
        return data.questions[questionIndex]
    }

    /** Retrieves a specific answer.
     * @param questionIndex Zero-based index of the question.
     * @param answerIndex Zero-based index of the answer.
     */
    fun answer(questionIndex: Int, answerIndex: Int): SurveyOption {
        val question = data.questions[questionIndex]
        return question.options[answerIndex]
    }

    /** Checks whether an answer is the user's current answer to a question.
     * @param questionIndex Zero-based index of the question.
     * @param answerIndex Zero-based index of the answer.
     */
    fun answerSelected(questionIndex: Int, answerIndex: Int): Boolean {
        val question = data.questions[questionIndex]
        // Matches by option id rather than by index, so a question with no stored answer never
        // shows a selected option.
        return state.answers[question.id] == question.options[answerIndex].id
    }

    /** Sets the user's current answer to a question.
     * @param questionIndex Zero-based index of the question.
     * @param answerIndex Zero-based index of the answer.
     */
    fun setAnswerSelected(questionIndex: Int, answerIndex: Int) {
        val question = data.questions[questionIndex]
        val option = question.options[answerIndex]
        // Replaces any earlier answer to the same question, keeping at most one answer per
        // question id.
        state.answers[question.id] = option.id
    }
}
