package uk.co.lanbetro.core.helpers

import android.content.Context

/**
 * Remembers the app version that the stored content was last updated with.
 */
class AppUpdatedHelper(private val context: Context) {

    fun storeCurrentAppVersion() {
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(KEY_APP_VERSION, versionCode)
            .apply()
    }

    companion object {
        private const val PREFERENCES = "AppUpdatedHelper"
        private const val KEY_APP_VERSION = "appVersion"
    }
}
