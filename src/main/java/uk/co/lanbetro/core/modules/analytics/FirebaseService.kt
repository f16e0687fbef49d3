/*
 * Sends analytics events to Firebase Analytics, each logged under its name.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseService(context: Context) : AnalyticsService {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun event(event: AnalyticsEvent) {
        val params = Bundle()
        // The label goes in as the item id; options are added after it, so an option with the same
        // key replaces it.
        event.label?.let { params.putString(FirebaseAnalytics.Param.ITEM_ID, it) }
        event.options?.forEach { (key, value) -> params.putString(key, value) }
        firebaseAnalytics.logEvent(event.name, params)
    }
}
