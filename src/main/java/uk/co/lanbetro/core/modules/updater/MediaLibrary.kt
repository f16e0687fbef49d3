package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.io.File
import java.util.Locale
import uk.co.lanbetro.core.model.PageBundle

/**
 * Images shared by all bundles (pins, badges, icons), kept in the images folder of one page bundle
 * whose id ends in "_" so that bundle clean-ups keep it. It is the same in every language.
 */
object MediaLibrary {
    private const val MEDIA_BUNDLE_ID = "medialibrary_"
    private const val MEDIA_LANGUAGE = "en"

    // The file name an image is stored under: the last part of the url or name, lower case, with
    // anything but letters, digits, '.' and '_' made '_'
    fun urlStringToName(urlString: String): String {
        return urlString.substringBefore('?').substringAfterLast('/')
            .lowercase(Locale.UK)
            .replace(Regex("[^a-z0-9._]"), "_")
    }

    fun getMediaBundle(): PageBundle? {
        val bundle = object : PageBundle(null, MEDIA_BUNDLE_ID, "page") {
            override fun getContentsBasePath(): File = File(pathToBundle, MEDIA_LANGUAGE)
        }
        File(bundle.contentsPath, "images").mkdirs()
        return bundle
    }

    /**
     * The library image with this name (with or without its extension), or null when there is
     * none. With scaleForScreen, an image drawn at imageScale times (e.g. 3 for @3x) is scaled to
     * the screen's density.
     */
    fun bitmapWithName(context: Context, name: String?, scaleForScreen: Boolean, imageScale: Int): Bitmap? {
        val file = fileWithName(name) ?: return null
        val options = BitmapFactory.Options()
        if (scaleForScreen) {
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT * imageScale
            options.inTargetDensity = context.resources.displayMetrics.densityDpi
            options.inScaled = true
        }
        return BitmapFactory.decodeFile(file.path, options)
    }

    fun bitmapDescriptorWithName(context: Context, name: String?, scaleForScreen: Boolean, imageScale: Int): BitmapDescriptor? {
        return bitmapWithName(context, name, scaleForScreen, imageScale)?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    private fun fileWithName(name: String?): File? {
        if (name.isNullOrEmpty()) return null
        val wanted = urlStringToName(name)
        val images = getMediaBundle()?.getImagePath("")?.listFiles() ?: return null
        return images.firstOrNull { urlStringToName(it.name) == wanted || urlStringToName(it.nameWithoutExtension) == wanted }
    }
}
