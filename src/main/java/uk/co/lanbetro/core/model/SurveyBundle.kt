package uk.co.lanbetro.core.model

import android.content.Context
import com.google.gson.Gson
import org.json.JSONObject

/**
 * A survey stored under Surveys/<bundleId>; its metadata.json holds the survey in "data".
 */
class SurveyBundle(context: Context?, bundleId: String?, type: String?) : LanbeTroBundle(context, CONTAINER, bundleId, type) {

    companion object {
        const val CONTAINER = "Surveys"
    }

    var data: Survey? = null

    override fun readMetadata(json: JSONObject) {
        super.readMetadata(json)
        data = json.optJSONObject("data")?.let { Gson().fromJson(it.toString(), Survey::class.java) }
    }
}
