/*
 * Receives each event that AnalyticsManager passes on to its services.
 */
package uk.co.lanbetro.core.modules.analytics

interface AnalyticsService {
    fun event(event: AnalyticsEvent)
}
