package uk.co.lanbetro.core.model

/** A possible answer; its id is the value stored for the question. */
class SurveyOption {
    var id: String = ""
    var title: String? = null
}
