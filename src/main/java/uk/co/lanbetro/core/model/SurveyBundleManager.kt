/*
 * Looks up survey bundles in the "Surveys" container through LanbeTroBundleManager and keeps
 * per-survey data in the "Surveys" preferences file: the answers as Gson JSON under "State_" plus
 * the bundle id, and an unlock flag under "Available_" plus the bundle id. isSurveyAvailable
 * treats a survey with no availability type as open and otherwise reads that flag.
 * updateSurveyAvailability walks all surveys, writes the flag on each whose availability type and
 * id match, and notifies the user when a survey goes from locked to unlocked.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.google.gson.Gson
import uk.co.lanbetro.core.modules.notifications.NotificationHelper

/**
 * Finds the survey bundles on the device and keeps, per survey, the user's answers and whether it
 * has been unlocked, in SharedPreferences.
 */
class SurveyBundleManager(aContext: Context) {
    private val PREFS = "Surveys"
    private val PREF_STATE_PREFIX = "State_"
    private val PREF_AVAILABLE_PREFIX = "Available_"

    /**
     * Application context, used for the bundle lookups; the preference methods use the context
     * passed to them instead.
     */
    private val context: Context = aContext.applicationContext

    fun survey(id: String): SurveyBundle? {
        return LanbeTroBundleManager.getBundle(context, id, SurveyBundle.CONTAINER, null, SurveyBundle::class.java)
    }

    fun surveys(): List<SurveyBundle> {
        // A null type matches every folder; the list comes back sorted by bundle order.
        return LanbeTroBundleManager.getBundles(context, SurveyBundle.CONTAINER, null, SurveyBundle::class.java)
    }

    fun retrieveSurveyState(context: Context, survey: SurveyBundle): SurveyState {
        // With nothing stored, a new SurveyState is returned: no answers and not submitted.
        val json = store(context).getString(PREF_STATE_PREFIX + survey.bundleId, null) ?: return SurveyState()
        return Gson().fromJson(json, SurveyState::class.java)
    }

    fun updateSurveyState(context: Context, survey: SurveyBundle, state: SurveyState) {
        // The whole state is replaced by its JSON; apply writes it in the background.
        store(context).edit().putString(PREF_STATE_PREFIX + survey.bundleId, Gson().toJson(state)).apply()
    }

    fun isSurveyAvailable(context: Context, survey: SurveyBundle): Boolean {
        // A survey without parsed data, or with a null availability, is never available.
        val availability = survey.data?.availability ?: return false
        return availability.type == null || store(context).getBoolean(PREF_AVAILABLE_PREFIX + survey.bundleId, false)
    }

    /**
     * Sets the availability of every survey unlocked by this type and id; a survey that becomes
     * available is announced with a notification.
     */
    fun updateSurveyAvailability(context: Context, type: String, id: String, available: Boolean) {
        for (survey in surveys()) {
            val availability = survey.data?.availability ?: continue
            if (availability.type != type || availability.id != id) {
                continue
            }

            // Read before the write: a flag going from false to true shows one notification, and a
            // second call with true finds it already set and shows none.
            val wasAvailable = isSurveyAvailable(context, survey)
            // Passing false locks the survey again.
            store(context).edit().putBoolean(PREF_AVAILABLE_PREFIX + survey.bundleId, available).apply()

            if (available && !wasAvailable) {
                NotificationHelper.showSurveyAvailableNotification(context, survey)
            }
        }
    }

    private fun store(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
