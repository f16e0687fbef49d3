package uk.co.lanbetro.core.modules.noticeboard

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.File
import java.io.IOException
import trikita.log.Log

/**
 * Downloads the noticeboard feed from the theme's URL and keeps the last good copy in a file, so
 * the board can be shown at once and offline.
 */
class NoticeboardManager(aContext: Context, private val url: String?) {

    private val context: Context = aContext.applicationContext
    private val cacheFile = File(context.filesDir, "noticeboard.json")
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

    /**
     * Returns the stored board (or null) now, then downloads the feed and calls back with the new
     * board and true, or with the stored board, false and the error.
     */
    fun loadNoticeboard(callback: (Noticeboard?, Boolean, VolleyError?) -> Unit): Noticeboard? {
        val cached = readCache()

        if (url == null) {
            callback(cached, false, VolleyError("No noticeboard URL"))
            return cached
        }

        val request = StringRequest(Request.Method.GET, url, { response ->
            val noticeboard = parse(response)
            if (noticeboard == null) {
                callback(cached, false, VolleyError("Unreadable noticeboard"))
            } else {
                writeCache(response)
                callback(noticeboard, true, null)
            }
        }, { error ->
            Log.e("Noticeboard download failed", error)
            callback(cached, false, error)
        })
        requestQueue.add(request)

        return cached
    }

    private fun parse(json: String): Noticeboard? {
        return try {
            gson.fromJson(json, Noticeboard::class.java)
        } catch (e: JsonParseException) {
            Log.e("Could not read the noticeboard", e)
            null
        }
    }

    private fun readCache(): Noticeboard? {
        if (!cacheFile.exists()) {
            return null
        }
        return try {
            parse(cacheFile.readText())
        } catch (e: IOException) {
            null
        }
    }

    private fun writeCache(json: String) {
        try {
            cacheFile.writeText(json)
        } catch (e: IOException) {
            Log.e("Could not store the noticeboard", e)
        }
    }

    companion object {
        // One queue for the app, started once, as every manager is made anew on each screen.
        private val requestQueue: RequestQueue by lazy {
            RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
        }
    }
}
