package uk.co.lanbetro.core.modules.onboarding

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * The onboarding pages and the one showing: a welcome page, then the progress pages (location,
 * storage, ready). A permission that is already granted keeps its page, with the alternative
 * body and a button that only moves on.
 */
class OnboardingViewModel(needsLocationPermission: Boolean, needsStoragePermission: Boolean) {

    private val pages: List<OnboardingPage>

    /** Index of the page showing; the welcome page is 0. */
    var currentPageIndex: Int = 0
        private set

    val currentPage: OnboardingPage?
        get() = pages.getOrNull(currentPageIndex)

    init {
        val theme = Theme.getInstance()
        val infoUrl = if (theme.has("modules.onboarding.info_url")) theme.getString("modules.onboarding.info_url") else null

        pages = listOf(
                OnboardingPage(OnboardingPageType.Info,
                        text("Onboarding.Welcome.Title"),
                        text("Onboarding.Welcome.Body"),
                        text("Onboarding.Welcome.Button")),
                OnboardingPage(if (needsLocationPermission) OnboardingPageType.Location else OnboardingPageType.Info,
                        text("Onboarding.Location.Title"),
                        text("Onboarding.Location.Body"),
                        text(if (needsLocationPermission) "Onboarding.Location.Button" else "Onboarding.Next"),
                        iconName = "ic_compass",
                        altBody = text("Onboarding.Location.AltBody"),
                        useAltBody = !needsLocationPermission,
                        infoButton = if (infoUrl != null) text("Onboarding.Info.Button") else null,
                        infoURL = infoUrl),
                OnboardingPage(if (needsStoragePermission) OnboardingPageType.Storage else OnboardingPageType.Info,
                        text("Onboarding.Storage.Title"),
                        text("Onboarding.Storage.Body"),
                        text(if (needsStoragePermission) "Onboarding.Storage.Button" else "Onboarding.Next"),
                        altBody = text("Onboarding.Storage.AltBody"),
                        useAltBody = !needsStoragePermission),
                OnboardingPage(OnboardingPageType.Info,
                        text("Onboarding.Ready.Title"),
                        text("Onboarding.Ready.Body"),
                        text("Onboarding.Ready.Button"))
        )
    }

    /** The number of progress pages, i.e. of page dots: every page but the welcome page. */
    fun getTotalPagesCount(): Int {
        return pages.size - 1
    }

    /** The welcome page shows the logo; the others show the page dots. */
    fun isProgressViewVisible(): Boolean {
        return currentPageIndex > 0
    }

    /** True on the last page, whose button ends onboarding. */
    fun isFinished(): Boolean {
        return currentPageIndex >= pages.size - 1
    }

    fun nextPage() {
        if (currentPageIndex < pages.size - 1) {
            currentPageIndex++
        }
    }

    private fun text(identifier: String): String {
        return Localiser.stringForIdentifier(identifier) ?: ""
    }
}
