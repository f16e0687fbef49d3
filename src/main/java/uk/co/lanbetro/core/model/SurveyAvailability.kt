package uk.co.lanbetro.core.model

/**
 * When a survey may be taken. With no type it is always available; otherwise it is unlocked by
 * SurveyBundleManager.updateSurveyAvailability with the same type and id, e.g. "trail" and the
 * trail's bundle id once that trail is completed.
 */
class SurveyAvailability {
    var type: String? = null
    var id: String? = null
    var unavailableMessage: String? = null
    var unavailableLinkTitle: String? = null
    var unavailableLinkUrl: String = ""
    var notificationTitle: String? = null
    var notificationBody: String? = null
    var notificationDelay: Int? = null
}
