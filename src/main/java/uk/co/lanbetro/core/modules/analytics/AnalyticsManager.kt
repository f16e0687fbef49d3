package uk.co.lanbetro.core.modules.analytics

/**
 * Passes each event on to every analytics service added.
 */
object AnalyticsManager {
    private val services = mutableListOf<AnalyticsService>()

    fun addService(service: AnalyticsService) {
        services.add(service)
    }

    fun event(event: AnalyticsEvent) {
        services.forEach { it.event(event) }
    }
}
