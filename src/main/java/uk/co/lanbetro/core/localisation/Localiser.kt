package uk.co.lanbetro.core.localisation

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.utils.AssetReader

/**
 * Text for identifiers and "{$Identifier$}" tokens, in the current language, falling back to
 * English and then to the English strings shipped in assets/localisation/en.json. Downloaded
 * localisation data is kept in files/localisation/<language>.json.
 */
object Localiser {
    private const val DEFAULT_LANGUAGE = "en"
    private const val PREFERENCES = "Localiser"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_LANGUAGE_CHANGED = "languageChanged"
    private const val DATA_FOLDER = "localisation"

    private val token = Regex("\\{\\$(.+?)\\$\\}")
    private val localisationData = mutableMapOf<String, JSONObject>()
    private var defaultStrings = JSONObject()
    private var preferences: SharedPreferences? = null

    var currentLanguage = DEFAULT_LANGUAGE
        private set

    // Set when the language differs from the one of the last update; kept until an update clears it
    var languageChanged = false
        set(value) {
            field = value
            preferences?.edit()?.putBoolean(KEY_LANGUAGE_CHANGED, value)?.apply()
        }

    val isDefaultLanguage: Boolean
        @JvmName("getIsDefaultLanguageProperty") get() = currentLanguage == DEFAULT_LANGUAGE

    fun isDefaultLanguage(): Boolean = currentLanguage == DEFAULT_LANGUAGE

    fun stringForIdentifier(identifier: String): String? {
        return stringIn(localisationData[currentLanguage], identifier)
            ?: stringIn(localisationData[DEFAULT_LANGUAGE], identifier)
            ?: stringIn(defaultStrings, identifier)
    }

    // Replaces each {$Identifier$} token; a token with no text is left as it is
    fun translate(text: String?): String {
        if (text == null) return ""
        return token.replace(text) { stringForIdentifier(it.groupValues[1]) ?: it.value }
    }

    // "{$PageBody$}" gives "PageBody"; text that is not a single token gives null
    fun rawIdentifierFrom(text: String): String? {
        return token.matchEntire(text.trim())?.groupValues?.get(1)
    }

    fun translateUi(view: ViewGroup) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child is TextView) {
                child.text?.let { if (token.containsMatchIn(it)) child.text = translate(it.toString()) }
                child.hint?.let { if (token.containsMatchIn(it)) child.hint = translate(it.toString()) }
            } else if (child is ViewGroup) {
                translateUi(child)
            }
        }
    }

    fun updateLocalisationData(context: Context?, data: JSONObject, languageCode: String) {
        localisationData[languageCode] = data
        if (context != null) {
            val folder = File(context.filesDir, DATA_FOLDER)
            folder.mkdirs()
            File(folder, "$languageCode.json").writeText(data.toString())
        }
    }

    /**
     * Uses the system language when the app has it (languages.json or stored data), else English,
     * and notes a change of language since the last run.
     */
    fun setupCurrentLanguageFromSystem(context: Context?) {
        if (context == null) return
        loadData(context)

        val languages = mutableSetOf(DEFAULT_LANGUAGE)
        languages.addAll(localisationData.keys)
        try {
            languages.addAll(JSONObject(AssetReader.readFileAsString(context, "languages.json")).keys().asSequence())
        } catch (e: JSONException) {
            // no languages listed
        }
        val systemLanguage = Locale.getDefault().language
        currentLanguage = if (systemLanguage in languages) systemLanguage else DEFAULT_LANGUAGE

        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences = prefs
        val previousLanguage = prefs.getString(KEY_LANGUAGE, null)
        languageChanged = prefs.getBoolean(KEY_LANGUAGE_CHANGED, false) ||
                (previousLanguage != null && previousLanguage != currentLanguage)
        prefs.edit().putString(KEY_LANGUAGE, currentLanguage).apply()
    }

    private fun loadData(context: Context) {
        try {
            defaultStrings = JSONObject(AssetReader.readFileAsString(context, "$DATA_FOLDER/$DEFAULT_LANGUAGE.json"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        File(context.filesDir, DATA_FOLDER).listFiles()?.filter { it.extension == "json" }?.forEach {
            try {
                localisationData[it.nameWithoutExtension] = JSONObject(it.readText())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun stringIn(data: JSONObject?, identifier: String): String? {
        return data?.opt(identifier) as? String
    }
}
