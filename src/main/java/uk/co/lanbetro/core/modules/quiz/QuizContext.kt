package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.utils.AssetReader

/**
 * A quiz the app ships (assets/quizzes/<id>.json: title, intro and questions, each with its
 * answers and the index of the right one) and the user's progress in it, kept in
 * SharedPreferences: whether it was started and the answer given to each question.
 */
class QuizContext(context: Context) {

    class Question(val text: String, val answers: List<String>, val rightAnswer: Int)

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val assetContext = context.applicationContext

    var quizId = ""
        private set
    var title = ""
        private set
    var intro = ""
        private set
    var questions = listOf<Question>()
        private set

    fun load(id: String) {
        quizId = id
        try {
            val json = JSONObject(AssetReader.readFileAsString(assetContext, "quizzes/$id.json"))
            title = json.getString("title")
            intro = json.getString("intro")
            val questionsJson = json.getJSONArray("questions")
            questions = (0 until questionsJson.length()).map { i ->
                val questionJson = questionsJson.getJSONObject(i)
                val answersJson = questionJson.getJSONArray("answers")
                Question(questionJson.getString("question"), (0 until answersJson.length()).map { answersJson.getString(it) }, questionJson.getInt("answer"))
            }
        } catch (e: JSONException) {
            Log.e("Could not read quiz $id", e)
        }
    }

    fun isQuizStarted(): Boolean {
        return preferences.getBoolean("${quizId}_started", false)
    }

    fun setQuizStarted() {
        preferences.edit().putBoolean("${quizId}_started", true).apply()
    }

    /** The index of the answer given to the question, or -1 when it has not been answered. */
    fun answerFor(questionIndex: Int): Int {
        return preferences.getInt("${quizId}_answer_$questionIndex", -1)
    }

    fun setAnswer(questionIndex: Int, answerIndex: Int) {
        preferences.edit().putInt("${quizId}_answer_$questionIndex", answerIndex).apply()
    }

    fun isAnsweredRight(questionIndex: Int): Boolean {
        return answerFor(questionIndex) == questions[questionIndex].rightAnswer
    }

    fun score(): Int {
        return questions.indices.count { isAnsweredRight(it) }
    }

    companion object {
        private const val PREFERENCES = "Quiz"
    }
}
