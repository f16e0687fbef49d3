package uk.co.lanbetro.core.modules.onboarding

/** What the primary button of an onboarding page does. */
enum class OnboardingPageType {
    /** Moves to the next page. */
    Info,
    /** Asks for the location permission. */
    Location,
    /** Asks for the storage permission. */
    Storage
}
