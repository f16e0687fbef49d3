/*
 * Each downloadContent call starts one new thread that fetches the assets in list order and counts
 * failures. It posts a progress message after each asset and a final result, true only when
 * nothing failed, to the main thread. Each asset is read fully into memory, optionally reduced to
 * a square PNG icon, and handed to the file manager to write. The listener is read when each
 * posted message runs, so a listener set later still receives the messages after that.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import uk.co.lanbetro.core.localisation.Localiser

/**
 * Downloads each asset's url to its path (relative to the file manager's base, or absolute) one
 * after another on a background thread. Progress and the result are reported on the main thread.
 */
class ContentDownloader(private val context: Context, private val fileManager: FileManager) {

    interface ContentDownloaderListener {
        fun progress(message: String)
        fun downloadsFinished(success: Boolean)
    }

    private var listener: ContentDownloaderListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(listener: ContentDownloaderListener) {
        this.listener = listener
    }

    fun downloadContent(assets: List<DownloadableAsset>) {
        Thread {
            var failures = 0
            assets.forEachIndexed { i, asset ->
                if (!download(asset)) failures++
                val message = String.format(Localiser.stringForIdentifier("DownloadProgress")!!, i + 1, assets.size)
                mainHandler.post { listener?.progress(message) }
            }
            mainHandler.post { listener?.downloadsFinished(failures == 0) }
        }.start()
    }

    private fun download(asset: DownloadableAsset): Boolean {
        // An asset without a path counts as a failure and is never fetched.
        val path = asset.path ?: return false
        try {
            val connection = URL(asset.url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Download of ${asset.url} failed: HTTP ${connection.responseCode}")
                    return false
                }
                var bytes = connection.inputStream.use { it.readBytes() }
                if (asset.action == DownloadableAsset.ContentAction.DownloadThenCropToIcon) {
                    bytes = cropToIcon(bytes) ?: return false
                }
                // The write's result becomes the asset's result, so a failed write counts against
                // the run.
                return fileManager.writeToFile(bytes, path)
            } finally {
                // This runs on every exit from the inner block, including the early failure
                // returns.
                connection.disconnect()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Download of ${asset.url} failed", e)
            return false
        }
    }

    // Centre square of the image, scaled to the icon size, as PNG
    private fun cropToIcon(bytes: ByteArray): ByteArray? {
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // For example, a 400×300 image gives a side of 300 and offsets of 50 and 0; that 300×300
        // square is then scaled to 120×120.
        val side = minOf(image.width, image.height)
        val square = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
        val icon = Bitmap.createScaledBitmap(square, ICON_SIZE, ICON_SIZE, true)
        val out = ByteArrayOutputStream()
        icon.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    companion object {
        private val TAG = ContentDownloader::class.java.name
        private const val ICON_SIZE = 120
    }
}
