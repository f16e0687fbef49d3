/*
 * Keeps a single SQLite table of downloadable assets, each tagged with its bundle (parent) and
 * section. update replaces a bundle's rows inside one transaction and stores each asset's relative
 * path next to the bundle's contents folder. assetsInSections reads the rows back for a set of
 * sections and rebuilds DownloadableAsset objects with absolute paths. The two delete methods
 * remove rows by parent or by section.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Date
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.model.LanbeTroBundle

/**
 * The assets of the St Magnus bundles, one row each, with the bundle (parent) and section they
 * belong to. An asset's path is relative to its bundle's contents folder (bundle_path).
 */
class MagnusUpdaterDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Every column except _id accepts null, so an asset that has no type, action or date is still
     * stored.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_ASSETS (" +
                "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_RESOURCE_ID TEXT, " +
                "$COLUMN_URL TEXT, " +
                "$COLUMN_PATH TEXT, " +
                "$COLUMN_BUNDLE_PATH TEXT, " +
                "$COLUMN_CONTENT_TYPE TEXT, " +
                "$COLUMN_ACTION TEXT, " +
                "$COLUMN_PARENT TEXT, " +
                "$COLUMN_SECTION TEXT, " +
                "$COLUMN_LAST_UPDATED INTEGER, " +
                "$COLUMN_SIZE INTEGER)")
    }

    /**
     * An upgrade drops the table with all its rows and recreates it empty; rows return only when
     * update runs again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_ASSETS")
        onCreate(db)
    }

    /**
     * Replaces the rows of this bundle with the given assets.
     */
    fun update(assets: List<DownloadableAsset>, bundle: LanbeTroBundle, section: String) {
        val db = writableDatabase
        // The delete and all the inserts share one transaction, so a failure partway through
        // leaves the bundle's old rows in place.
        db.beginTransaction()
        try {
            // Deleting first means that an empty asset list leaves the bundle with no rows at all.
            db.delete(TABLE_ASSETS, "$COLUMN_PARENT = ?", arrayOf(bundle.bundleId))
            val bundlePath = bundle.contentsBasePath.absolutePath
            for (asset in assets) {
                val values = ContentValues()
                values.put(COLUMN_RESOURCE_ID, asset.resourceId)
                values.put(COLUMN_URL, asset.url)
                values.put(COLUMN_PATH, asset.path)
                values.put(COLUMN_BUNDLE_PATH, bundlePath)
                // Enums are stored by name and restored with valueOf in assetsInSections; a null
                // type or action stays null.
                values.put(COLUMN_CONTENT_TYPE, asset.contentType?.name)
                values.put(COLUMN_ACTION, asset.action?.name)
                values.put(COLUMN_PARENT, bundle.bundleId)
                values.put(COLUMN_SECTION, section)
                // Dates are stored as epoch milliseconds, or as null when the asset has none.
                values.put(COLUMN_LAST_UPDATED, asset.lastUpdated?.time)
                values.put(COLUMN_SIZE, asset.size)
                db.insert(TABLE_ASSETS, null, values)
            }
            // Without this mark, endTransaction rolls back the delete and every insert.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAllWithParent(parent: String) {
        writableDatabase.delete(TABLE_ASSETS, "$COLUMN_PARENT = ?", arrayOf(parent))
    }

    fun deleteAllInSection(section: String?) {
        if (section == null) return
        writableDatabase.delete(TABLE_ASSETS, "$COLUMN_SECTION = ?", arrayOf(section))
    }

    /**
     * The assets recorded in these sections, each with its path made absolute (bundle_path/path).
     */
    fun assetsInSections(sections: Collection<String>): List<DownloadableAsset> {
        val assets = mutableListOf<DownloadableAsset>()
        if (sections.isEmpty()) return assets
        // There is one placeholder per section, so three sections give "section IN (?,?,?)" with
        // the section names bound in iteration order.
        val selection = "$COLUMN_SECTION IN (" + sections.joinToString(",") { "?" } + ")"
        // use closes the cursor whether the loop ends normally or throws.
        readableDatabase.query(TABLE_ASSETS, null, selection, sections.toTypedArray(), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH))
                // Enum valueOf throws for a stored name that is not a ContentType constant.
                val contentType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT_TYPE))?.let { DownloadableAsset.ContentType.valueOf(it) }
                val asset = DownloadableAsset(path, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URL)), contentType)
                // The asset is first built with the stored relative path, which is then replaced
                // by bundle_path joined with it: bundle_path /data/x/en and path images/a.jpg give
                // /data/x/en/images/a.jpg.
                asset.path = File(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BUNDLE_PATH)), path).path
                asset.resourceId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RESOURCE_ID))
                asset.action = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTION))?.let { DownloadableAsset.ContentAction.valueOf(it) }
                asset.parent = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PARENT))
                val lastUpdated = cursor.getColumnIndexOrThrow(COLUMN_LAST_UPDATED)
                // The column is checked for SQL NULL first, because getLong would read a null as
                // 0.
                if (!cursor.isNull(lastUpdated)) asset.lastUpdated = Date(cursor.getLong(lastUpdated))
                assets.add(asset)
            }
        }
        return assets
    }

    companion object {
        private const val DATABASE_NAME = "magnus_updater.db"
        /**
         * Raising this number makes onUpgrade run, which deletes every stored row.
         */
        private const val DATABASE_VERSION = 1

        const val TABLE_ASSETS = "assets"
        const val COLUMN_ID = "_id"
        const val COLUMN_RESOURCE_ID = "resource_id"
        const val COLUMN_URL = "url"
        const val COLUMN_PATH = "path"
        const val COLUMN_BUNDLE_PATH = "bundle_path"
        const val COLUMN_CONTENT_TYPE = "content_type"
        const val COLUMN_ACTION = "action"
        const val COLUMN_PARENT = "parent"
        const val COLUMN_SECTION = "section"
        const val COLUMN_LAST_UPDATED = "last_updated"
        const val COLUMN_SIZE = "size"
    }
}
