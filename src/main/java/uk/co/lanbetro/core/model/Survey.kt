package uk.co.lanbetro.core.model

/**
 * The survey held in a survey bundle's metadata ("data"), read with Gson; fields missing from the
 * JSON keep these defaults.
 */
class Survey {
    var title: String? = null
    /** HTML shown under the title; its links go through handleUrl. */
    var description: String? = null
    var linkTitle: String? = null
    var linkUrl: String? = null
    /** Firestore collection the answers are added to. */
    var collection: String = ""
    var questions: List<SurveyQuestion> = listOf()
    var availability: SurveyAvailability = SurveyAvailability()
    var submitTitle: String? = null
    var submitConfirmTitle: String? = null
    var submitConfirmMessage: String? = null
    var submitConfirmButton: String? = null
    var missingTitle: String? = null
    var missingMessage: String? = null
    var submitThankyou: String? = null
    var submitActionTitle: String? = null
    var submitActionUrl: String? = null
}
