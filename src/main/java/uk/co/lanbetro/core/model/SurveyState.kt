package uk.co.lanbetro.core.model

/** The user's answers (question id to option id) and whether they were sent. */
class SurveyState {
    var answers: MutableMap<String, String> = mutableMapOf()
    var submitted: Boolean = false
}
