package uk.co.lanbetro.core.storage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.io.File

/**
 * Where downloaded content is kept: the app's folder on external storage, or its internal files
 * folder when there is no external storage.
 */
object StorageManager {
    // Distinct from the request codes the fragments use for their own permissions
    const val PERMISSION_REQUEST_CODE = 7301

    private var dir: File? = null

    // Callers without a context (bundles made with a null context) get the folder found last
    fun getDir(context: Context?): File {
        if (context != null) {
            dir = context.getExternalFilesDir(null) ?: context.filesDir
        }
        return dir!!
    }

    fun hasPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true when a request was started; its result comes to the activity's
     * onRequestPermissionsResult.
     */
    fun requestPermissionIfNeeded(activity: Activity): Boolean {
        if (hasPermission(activity)) return false
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        return true
    }
}
