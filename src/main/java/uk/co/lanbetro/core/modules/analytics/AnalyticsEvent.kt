/*
 * An analytics event: name, optional label and optional string parameters.
 */
package uk.co.lanbetro.core.modules.analytics

class AnalyticsEvent(val name: String, val label: String?, val options: Map<String, String>? = null)
