/*
 * Authorises first and then downloads, each step reporting back through a callback. The listener
 * is called at most once per update call. A successful response is saved before it is parsed, and
 * any failure falls back to the saved copy. Only the object under "data" is handed to
 * BeaconsConfiguration.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import java.io.File
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration

/**
 * Downloads the beacon configuration from the CMS (authorised like the content download) and keeps
 * the last one on the device, which is used when the download fails.
 */
class BeaconDownloader(context: Context, instance: String?, username: String?, authUrl: String?, beaconUrl: String?) {

    interface UpdateListener {
        fun beaconsUpdated(configuration: BeaconsConfiguration)
    }

    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val downloader = RemoteBundleDownloader(instance, username, authUrl, beaconUrl, null)

    fun update(listener: UpdateListener) {
        downloader.authorize { success, errorMessage, _ ->
            if (success) {
                downloader.downloadData { json, downloadError, _ ->
                    if (json != null) {
                        // The whole response is stored, not just "data", so useStored reads "data"
                        // out of it the same way a fresh download does.
                        file.writeText(json.toString())
                        listener.beaconsUpdated(BeaconsConfiguration(json.getJSONObject("data")))
                    } else {
                        Log.d(TAG, "Could not download beacons: $downloadError")
                        useStored(listener)
                    }
                }
            } else {
                Log.d(TAG, "Could not authorise the beacon download: $errorMessage")
                useStored(listener)
            }
        }
    }

    private fun useStored(listener: UpdateListener) {
        // If no download has ever succeeded there is no saved file, and the listener is never
        // called.
        if (file.exists()) {
            listener.beaconsUpdated(BeaconsConfiguration(JSONObject(file.readText()).getJSONObject("data")))
        }
    }

    companion object {
        private const val TAG = "BeaconDownloader"
        private const val FILE_NAME = "beacons.json"
    }
}
