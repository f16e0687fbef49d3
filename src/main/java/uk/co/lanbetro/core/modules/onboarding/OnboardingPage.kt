package uk.co.lanbetro.core.modules.onboarding

/**
 * The content of one onboarding page. altBody replaces body when useAltBody is set, e.g. once a
 * permission the page asks for is already granted.
 */
class OnboardingPage(
        val type: OnboardingPageType,
        val title: CharSequence?,
        val body: String,
        val button: CharSequence?,
        val iconName: String? = null,
        val altBody: String? = null,
        val useAltBody: Boolean = false,
        val infoButton: CharSequence? = null,
        val infoURL: String? = null
)
