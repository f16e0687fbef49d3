package uk.co.lanbetro.core.model

/** A question; the user picks one of its options. Its id keys the answer. */
class SurveyQuestion {
    var id: String = ""
    var title: String? = null
    var options: List<SurveyOption> = listOf()
}
