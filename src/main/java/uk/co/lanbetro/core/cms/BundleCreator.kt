/*
 * Turns CMS JSON for pages, places, trails, surveys, rewards, tours, treasure hunts, tags and the
 * link screen into bundles on disk, and queues the files each bundle needs for download. parse is
 * the single entry point: it loads the bundle registry, parses each kind in a fixed order, saves
 * the registry, deletes stored bundles the API no longer lists, then either starts the
 * ContentDownloader or reports completion at once. All parse helpers append DownloadableAsset
 * items to one shared list, and updateContent fills in each item's local path from the paths a
 * writer returns. Results come back through BundleCreatorListener, so setListener must be called
 * before parse or any download callback, because both use mListener with !!.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

/**
 * Builds bundles through per-type writers that all share mFileManager, and serves as the
 * ContentDownloader's listener. The two localisation objects are only read by localisedBody, and
 * mSystemLanguage is both the writers' language and the name of the survey subfolder.
 */
@Suppress("UNCHECKED_CAST")
class BundleCreator(
    private val context: Context,
    private val mFileManager: FileManager,
    private val mBundleRegistry: BundleRegistry,
    val mSystemLanguageLocalisationData: JSONObject?,
    val mEnglishLocalisationData: JSONObject?,
    val mSystemLanguage: String,
) : ContentDownloader.ContentDownloaderListener {

    /**
     * Values of a bundle's "type" field. parse checks page, place, trail and survey to choose how
     * each entry of the pages and places/trails arrays is handled.
     */
    companion object {
        val BUNDLE_PAGE = "page"
        val BUNDLE_PLACE = "place"
        val BUNDLE_TRAIL = "trail"
        val BUNDLE_LINKSCREEN = "linkscreen"
        val BUNDLE_REWARD = "reward"
        val BUNDLE_SURVEY = "survey"
    }

    /**
     * All writers share one FileManager; parse sets each writer's language before anything is
     * written.
     */
    private val mPageBundleWriter = PageBundleWriter(mFileManager)
    private val mTrailBundleWriter = TrailBundleWriter(mFileManager)
    /**
     * init registers this object as the downloader's listener, so progress and downloadsFinished
     * below receive its callbacks.
     */
    private val mContentDownloader = ContentDownloader(context, mFileManager)
    private val mBadgeBundleWriter = BadgeBundleWriter(mFileManager)
    private val mLinkScreenWriter = LinkScreenBundleWriter(mFileManager)
    private val mRewardWriter = RewardWriter(mFileManager)
    private val mTourWriter = TourBundleWriter(mFileManager)
    private val mTreasureHuntWriter = TreasureHuntBundleWriter(mFileManager)

    /**
     * Must be non-null by the time parse finishes or the downloader reports, since every use
     * dereferences it with !!.
     */
    private var mListener: BundleCreatorListener? = null

    /**
     * Uses a UK locale so day and month names are parsed in English whatever the device locale is;
     * it reads the "lastModified" and "updated" values in isBundleEligibleForUpdate.
     */
    private val mDateFormatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZZ", Locale.UK)
    /**
     * Cut-off date of the shipped content; while it is null, every bundle counts as eligible for
     * update.
     */
    private var mBundledContentDate: Date? = null

    fun setListener(listener: BundleCreatorListener) {
        mListener = listener
    }

    /**
     * Runs after the property initialisers above, so mContentDownloader already exists when the
     * listener is attached.
     */
    init {
        mContentDownloader.setListener(this)

        // The cut-off is read only when the theme defines it and the active language is the
        // default one; otherwise it stays null and no bundle is skipped for age.
        if (Theme.getInstance().has("modules.updater.bundled_content") && Localiser.isDefaultLanguage) {
            mBundledContentDate = Theme.getInstance().getDate("modules.updater.bundled_content")
        }
    }

    // Only bundles modified after the content shipped with the app need to be written again
    fun isBundleEligibleForUpdate(bundleDict: JSONObject): Boolean {
        // Inside let, return leaves the whole function. If the cut-off is set and the JSON carries
        // a date, the result is cutoff < date, so a bundle dated after the shipped content is
        // eligible and one with exactly the same instant is not. A bundle without a usable date is
        // always eligible. Date values must match the formatter's pattern.
        return mBundledContentDate?.let {
            val updatedDate =
                if (bundleDict.has("lastModified") && bundleDict.getString("lastModified") != "null") {
                    // "lastModified" wins over "updated". A JSON null is read back by getString as
                    // the text "null", which is why both checks compare against that string.
                    mDateFormatter.parse(bundleDict.getString("lastModified"))
                } else if (bundleDict.has("updated") && bundleDict.getString("updated") != "null") {
                    mDateFormatter.parse(bundleDict.getString("updated"))
                } else {
                    return true
                }

            return it < updatedDate
        } ?: true
    }

    /**
     * Order matters: the registry is loaded before any version check, written bundles register
     * their new versions, the registry is saved, and only then are stale folders deleted, using
     * the keep-list built along the way. Every array may be null, and a null array is skipped.
     */
    fun parse(
        placesTrailsJsonArray: JSONArray?,
        tagJsonArray: JSONArray?,
        linkScreenDict: JSONObject?,
        rewardsJsonArray: JSONArray?,
        pagesJsonArray: JSONArray?,
        toursJsonArray: JSONArray?,
        treasureHuntsJsonArray: JSONArray?,
    ) {
        val bundleWriterList = listOf(
            mPageBundleWriter, mTrailBundleWriter,
            mBadgeBundleWriter, mLinkScreenWriter, mRewardWriter, mTourWriter, mTreasureHuntWriter
        )
        // Set first, so that every bundle written during this call goes under the system language.
        bundleWriterList.forEach { it.language = mSystemLanguage }

        val updatedBundleIds = ArrayList<String>()
        // Shared download queue. Link screen, reward, tour, hunt and badge assets are added
        // directly, while page, place, trail and survey assets are added only when their bundle is
        // written. It is de-duplicated by path before downloading.
        val downloads: ArrayList<DownloadableAsset> = ArrayList<DownloadableAsset>()
        // Holds every page and place, whether or not it changed, because the badge writer needs
        // the full set.
        val placesForBadges: ArrayList<PageBundle> = ArrayList<PageBundle>()
        // Keep-list for cleanUpOldBundles. Any stored folder whose full path is absent here may be
        // deleted.
        val pathsOfApiBundles = ArrayList<String>()

        // Shared by the pages array and the places/trails array. Each entry is handled on its own,
        // so a bad entry does not stop the rest.
        val parseBundles = { bundlesArray: JSONArray ->
            for (i in 0 until bundlesArray.length()) {
                try {
                    val bundleDict = bundlesArray.getJSONObject(i)
                    if (bundleDict != null) {
                        val bundleType = bundleDict.getString("type")
                        // The ID joins the type and the raw id, e.g. type "place" and id 42 give
                        // "place42". It also serves as the registry key and the folder name.
                        val bundleId = String.format("%s%s", bundleType, bundleDict.get("id"))
                        // Any change to the entry's JSON text, including key order, produces a new
                        // version.
                        val bundleVersion = hashForJSONObject(bundleDict)
                        val bundleContent = ArrayList<DownloadableAsset>()
                        var mainImagePath: String? = null
                        val bundlePaths: Map<BundleWriter.PathType, String?>?

                        val bundleChanged = mBundleRegistry.hasBundleChanged(bundleId, bundleVersion)
                        if (bundleType == BUNDLE_PLACE || bundleType == BUNDLE_PAGE) {
                            // Pages and places are parsed even when unchanged, so that badges
                            // still see them. Their assets are collected into bundleContent but
                            // only queued if the bundle is written.
                            val bundle = parsePagePlaceBundle(bundleDict, bundleContent)
                            bundle.bundleId = bundleId
                            placesForBadges.add(bundle as PageBundle)
                            // Body items are parsed only for bundles that are actually written,
                            // because that is the only place they are used.
                            if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) {
                                val bodyItems = parseBodyItems(bundleDict, bundleContent)
                                bundlePaths = mPageBundleWriter.writeBundle(bundle, bodyItems, bundleContent)
                                if (bundleDict.has("icon")) {
                                    mainImagePath = bundleDict.getString("icon")
                                }
                                if (!TextUtils.isEmpty(mainImagePath)) {
                                    bundleContent.add(DownloadableAsset("badge@2x.png", mainImagePath, DownloadableAsset.ContentType.Icon))
                                }
                            } else {
                                bundlePaths = null
                            }
                        } else if (bundleType == BUNDLE_TRAIL) {
                            var bundle: LanbeTroBundle? = null
                            // Unlike pages, a trail is parsed only when it will be written, so an
                            // unchanged trail adds no assets.
                            bundlePaths = if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) {
                                bundle = parseTrailBundle(bundleDict, bundleContent)
                                bundle.bundleId = bundleId
                                mTrailBundleWriter.writeBundle(bundle as TrailBundle)
                            } else {
                                null
                            }

                            if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) {
                                bundleContent.add(DownloadableAsset("icon@2x.png", bundleDict.getString("icon"), DownloadableAsset.ContentType.Icon))
                            }
                        } else if (bundleType == BUNDLE_SURVEY) {
                            // The CMS serves the survey's whole metadata.json at its url
                            val surveyPath = SurveyBundle.CONTAINER + "/" + bundleId
                            // Surveys have no writer; the returned map contains only a Base path,
                            // under the survey container.
                            bundlePaths = if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) mapOf(BundleWriter.PathType.Base to surveyPath) else null
                            if (bundlePaths != null) {
                                // The language folder is created here because the metadata asset
                                // gets its path set directly, and updateContent then leaves it
                                // alone.
                                mFileManager.createDirectory("$surveyPath/$mSystemLanguage")
                                bundleContent.add(DownloadableAsset(LanbeTroBundle.METADATA_FILE, bundleDict.getString("url"), DownloadableAsset.ContentType.Page).apply { path = "$surveyPath/$mSystemLanguage/$relativePath" })
                            }
                        } else {
                            // An unknown type is logged and skipped. continue bypasses
                            // registration and the keep-list, so nothing is written or queued for
                            // it.
                            Log.e(BundleCreator::class.java.name, String.format("Bundle type '%s' not supported: %s", bundleType, bundleId))
                            continue
                        }

                        // An unchanged page, place or trail keeps its existing folder, rebuilt
                        // here as root plus "/" plus ID, which must match the form contentsOfPath
                        // returns. Unchanged surveys are not added, and the survey container is
                        // not one of the roots that get cleaned.
                        if (!bundleChanged) {
                            if (bundleType == BUNDLE_PLACE || bundleType == BUNDLE_PAGE) {
                                pathsOfApiBundles.add(mPageBundleWriter.getBundlesRootPath() + "/" + bundleId)
                            } else if (bundleType == BUNDLE_TRAIL) {
                                pathsOfApiBundles.add(mTrailBundleWriter.getBundlesRootPath() + "/" + bundleId)
                            }
                        } else if (bundlePaths != null) {
                            // A version is registered only after its bundle has been written.
                            mBundleRegistry.registerBundle(bundleId, bundleVersion)
                            updatedBundleIds.add(bundleId)
                            // Relative asset names are resolved against this bundle's own paths
                            // before the assets join the shared queue.
                            updateContent(bundleContent, bundlePaths)
                            downloads.addAll(bundleContent)
                            pathsOfApiBundles.add(bundlePaths[BundleWriter.PathType.Base]!!)
                        }
                    }
                } catch (e: JSONException) {
                    // The exception ends only the current entry; the loop then moves on to the
                    // next index.
                    e.printStackTrace()
                }
            }
        }

        mBundleRegistry.load()
        if (linkScreenDict != null) {
            // The link screen has no version check and is written on every parse. Its assets go
            // straight into the still-empty download list.
            val linkScreenBundle = parseLinkScreenBundle(linkScreenDict, downloads)
            val bundlePaths = mLinkScreenWriter.writeBundle(linkScreenBundle)
            updateContent(downloads, bundlePaths)
            pathsOfApiBundles.add(bundlePaths[BundleWriter.PathType.Base]!!)
        }
        // Pages are handled before places and trails. Both go through the same lambda, so their
        // IDs share one namespace in the registry.
        if (pagesJsonArray != null) {
            parseBundles(pagesJsonArray)
        }

        if (placesTrailsJsonArray != null) {
            parseBundles(placesTrailsJsonArray)
        }
        if (rewardsJsonArray != null) {
            // Rewards become a single bundle; parseRewardBundle drops the ones that are not
            // eligible for update.
            val rewards = parseRewardBundle(rewardsJsonArray, downloads)
            val bundlePaths: Map<BundleWriter.PathType, String> = mRewardWriter.writeBundle(rewards)
            // updateContent runs over the whole shared list, but it skips items that already have
            // a path, so only the newly added reward images are resolved here.
            updateContent(downloads, bundlePaths)
            pathsOfApiBundles.add(bundlePaths[BundleWriter.PathType.Base]!!)
        }
        if (toursJsonArray != null) {
            // Tours and hunts write and resolve their own bundles, and return the folder paths
            // that must be kept.
            pathsOfApiBundles.addAll(parseToursThemesBundle(toursJsonArray, downloads))
        }
        if (treasureHuntsJsonArray != null) {
            pathsOfApiBundles.addAll(parseTreasureHuntBundles(treasureHuntsJsonArray, downloads))
        }

        // Badges are written from every page and place gathered above, whether or not it changed.
        if (tagJsonArray != null) {
            mBadgeBundleWriter.writeBundle(placesForBadges, tagJsonArray, false)
        }
        if (tagJsonArray != null) {
            // Tag icons are queued after the badge bundle has been written.
            addDownloadItemsForBadges(tagJsonArray, downloads)
        }
        // Saved before clean-up, so that isBundleNew sees the versions registered in this call.
        mBundleRegistry.save()

        cleanUpOldBundles(pathsOfApiBundles)
        if (downloads.size > 0) {
            // Two assets with the same local path are downloaded once, and the first one queued
            // wins. An asset whose path is still null is grouped with the others that have a null
            // path.
            mContentDownloader.downloadContent(downloads.distinctBy { it.path })
        } else {
            // With nothing to download, the run ends here: the app version is stored and the
            // listener hears success with no missing assets. Otherwise downloadsFinished does the
            // same later.
            AppUpdatedHelper(context).storeCurrentAppVersion()
            mListener!!.parsingFinished(true, false)
        }
    }

    /**
     * Each tag with a non-null "icon" becomes a media-library image named "badge_" plus the tag
     * converted by urlStringToName plus ".png". An empty path map is passed because these assets
     * resolve only through the media library.
     */
    private fun addDownloadItemsForBadges(tags: JSONArray, bundleContent: MutableList<DownloadableAsset>) {
        val downloadableAssets = mutableListOf<DownloadableAsset>()
        for (i in 0 until tags.length()) {
            val tagObj = tags.getJSONObject(i)

            if (tagObj.isNull("icon")) continue
            val icon = tagObj.getString("icon")
            val tag = tagObj.getString("tag")
            val imageFileName = "badge_" + MediaLibrary.urlStringToName(tag) + ".png"

            downloadableAssets += DownloadableAsset(imageFileName, icon, DownloadableAsset.ContentType.Image).apply {
                setIsMediaLibraryAsset(true)
            }
        }
        updateContent(downloadableAssets, emptyMap())
        bundleContent.addAll(downloadableAssets)
    }

    /**
     * Queues the pin image as a media-library asset and returns the file name it will be stored
     * under; a null URL queues nothing and returns null.
     */
    private fun handleMediaLibraryPin(pinName: String?, bundleContent: MutableList<DownloadableAsset>): String? {
        return if (pinName == null) null else {
            val imageFileName = MediaLibrary.urlStringToName(pinName)
            bundleContent += DownloadableAsset(imageFileName, pinName, DownloadableAsset.ContentType.Image).apply {
                setIsMediaLibraryAsset(true)
            }
            imageFileName
        }
    }

    // Deletes stored bundles that the API no longer lists, except pending ("_") and newly registered ones
    private fun cleanUpOldBundles(pathsOfApiBundles: List<String>) {
        // Only these five roots are scanned; link screen, badge and survey folders are never
        // removed here.
        val rootsToLookIn = listOf(
            mPageBundleWriter.getBundlesRootPath(),
            mTrailBundleWriter.getBundlesRootPath(),
            mTourWriter.getBundlesRootPath(),
            mTreasureHuntWriter.getBundlesRootPath(),
            mRewardWriter.getBundlesRootPath(),
        )

        for (rootPath in rootsToLookIn) {
            val contents = mFileManager.contentsOfPath(rootPath)

            // A stored path survives if it is in the keep-list, ends with "_", or belongs to a
            // bundle the registry reports as new. Matching is by full path text.
            val pathsToRemove = contents
                .filter { it !in pathsOfApiBundles }
                .filter { !it.endsWith("_") }
                .filter { !mBundleRegistry.isBundleNew(bundleIdForPath(it) ?: "") }

            // Deletion goes through the page writer's fileManager, whichever root the path came
            // from.
            pathsToRemove.forEach { fullPath ->
                mPageBundleWriter.fileManager.deletePath(fullPath)
            }
        }
    }

    /**
     * Returns the last path segment, e.g. "root/place42" gives "place42". With no slash or a
     * trailing slash, it returns null.
     */
    private fun bundleIdForPath(path: String): String? {
        val idx = path.lastIndexOf('/')

        return if (idx == -1 || idx == path.length - 1) null else {
            path.substring(idx + 1)
        }
    }

    /**
     * Sets paths only for items that still lack one, so it is safe to call repeatedly on the
     * growing shared list. Media-library assets take their path from the media bundle when there
     * is one; all others are placed by content type, e.g. an Image named "gallery_0.jpg" with
     * Images path P becomes "P/gallery_0.jpg".
     */
    private fun updateContent(bundleContent: List<DownloadableAsset>, bundlePaths: Map<BundleWriter.PathType, String?>) {
        for (item in bundleContent) {
            if (item.path != null) continue

            val mediaLibraryBundle = MediaLibrary.getMediaBundle()
            if (item.isMediaLibraryAsset && mediaLibraryBundle != null) {
                item.path = mediaLibraryBundle.getImagePath(item.relativePath).absolutePath
                continue
            }

            // Every asset needs a content type, or the !! throws.
            val pathType: BundleWriter.PathType? = when (item.contentType!!) {
                // Icons and KML files go to the EnBase path. Any type not listed here keeps a null
                // path unless it was set elsewhere, as the survey metadata is.
                DownloadableAsset.ContentType.Icon, DownloadableAsset.ContentType.KML -> BundleWriter.PathType.EnBase
                DownloadableAsset.ContentType.TopGalleryImage, DownloadableAsset.ContentType.Image -> BundleWriter.PathType.Images
                DownloadableAsset.ContentType.Audio -> BundleWriter.PathType.Audio
                DownloadableAsset.ContentType.Video -> BundleWriter.PathType.Video
                else -> null
            }
            if (pathType != null) {
                item.path = String.format("%s/%s", bundlePaths[pathType], item.relativePath)
            }
        }
    }

    private fun parseLinkScreenBundle(bundleJson: JSONObject, bundleContent: MutableList<DownloadableAsset>): LinkScreenBundle {
        // The link screen always uses the fixed ID "linkscreen1".
        val bundle = LinkScreenBundle(null, "linkscreen1", null)
        // If a key is missing, the bundle keeps whatever was set before the failure and is still
        // written by parse.
        try {
            bundle.title = bundleJson.getString("title")

            val feedsJSONArray = bundleJson.getJSONArray("feeds")
            bundle.feeds = parseLinkScreenFeeds(feedsJSONArray).toMutableList()

            val groupsJSONArray = bundleJson.getJSONArray("groups")
            bundle.groups = parseLinkScreenGroups(groupsJSONArray, bundleContent).toMutableList()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Every feed needs all six keys. One bad feed fails the whole map, and the exception reaches
     * the catch in parseLinkScreenBundle.
     */
    private fun parseLinkScreenFeeds(feedsJson: JSONArray): List<Feed> {
        return (0 until feedsJson.length())
            .map { feedsJson.getJSONObject(it) }
            .map { feedObj ->
                Feed(
                    feedObj.getString("id"),
                    feedObj.getString("title"),
                    feedObj.getString("rss1.0"),
                    feedObj.getString("rss0.9"),
                    feedObj.getString("atom1.0"),
                    feedObj.getInt("limit")
                )
            }
    }

    /**
     * Each banner gets a local name from its group ID, its position and the URL's extension, and
     * is queued as an Image.
     */
    private fun parseLinkScreenGroups(groupsJson: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<HomeScreenGroup> {
        return (0 until groupsJson.length())
            .map { groupsJson.getJSONObject(it) }
            .map { groupObj ->
                val groupTitle = groupObj.getString("title")
                val items = groupObj.getJSONArray("items")
                val groupId = groupObj.getString("id")

                val groupItems = mutableListOf<HomeScreenItem>()
                for (i in 0 until items.length()) {
                    val screenItem = items.getJSONObject(i)

                    val imageURL = screenItem.getString("image")
                    val description = screenItem.getString("description")
                    val link = screenItem.getString("link")

                    // For example, group "g1", item 0 and an image ending ".jpg" give
                    // "bannerg1_0.jpg". A URL without a dot contributes the whole URL as its
                    // extension.
                    val imageFileName = "banner" + groupId + "_" + i + "." + imageURL.substringAfterLast('.')
                    groupItems.add(HomeScreenItem(imageFileName, description, link))

                    bundleContent.add(DownloadableAsset(imageFileName, imageURL, DownloadableAsset.ContentType.Image))
                }
                HomeScreenGroup(groupTitle, groupItems.toTypedArray())
            }
    }

    /**
     * Builds a PageBundle with type 1 for "place" and 0 for anything else. Only places read tags,
     * trigger radius, coordinates, intro, map flag and pin, so for a place all of those keys are
     * required.
     */
    private fun parsePagePlaceBundle(bundleJson: JSONObject, bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = PageBundle(context, "", "")
        try {
            bundle.title = Localiser.translate(bundleJson.getString("name"))

            if (bundleJson.getString("type") == "place") {
                bundle.type = 1

                val badgeGroups = bundleJson.getJSONArray("tags")
                bundle.badgeGroups = toStringArray(badgeGroups)

                bundle.triggerRadius = bundleJson.getDouble("triggerRadius")

                bundle.latitude = bundleJson.getJSONObject("coords").getDouble("lat")
                bundle.longitude = bundleJson.getJSONObject("coords").getDouble("long")

                bundle.description = Localiser.translate(bundleJson.getJSONObject("info").getString("intro"))

                // A missing "onMap" puts the place on the default map.
                val addToDefaultMap = if (bundleJson.has("onMap")) { bundleJson.getBoolean("onMap") } else { true }
                bundle.setIncludeInDefaultMap(addToDefaultMap)

                val pinUrl = if (bundleJson.has("pin") && !bundleJson.isNull("pin")) bundleJson.getString("pin") else null
                bundle.mediaLibraryPin = handleMediaLibraryPin(pinUrl, bundleContent)
            } else {
                bundle.type = 0
            }

            val tours = if (bundleJson.has("tours")) bundleJson.getJSONArray("tours") else JSONArray()
            // Tour IDs get the "theme" prefix only when it is absent, so "7" becomes "theme7" and
            // "theme7" stays as it is. The !! assumes no entry is null.
            val bundleIdsWithTheme = toStringArray(tours).map { properBundleId(it!!, "theme") }
            bundle.applicableContentThemeIds = bundleIdsWithTheme

            if (bundleJson.has("beaconId") && !bundleJson.isNull("beaconId")) {
                bundle.beaconId = bundleJson.getString("beaconId")
            }

            // "images" and "icon" are required. If either is missing, the catch returns the bundle
            // as filled so far, without the later assets.
            val images = bundleJson.getJSONArray("images")
            addGalleryImages(images, bundleContent)

            val iconUrl: String? = bundleJson.getString("icon")
            if (!TextUtils.isEmpty(iconUrl)) {
                bundleContent.add(DownloadableAsset("badge.png", iconUrl, DownloadableAsset.ContentType.Icon))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Images with a null URL are skipped, but their index still counts, so file names follow the
     * array positions. The extension is whatever follows the last dot.
     */
    private fun addGalleryImages(images: JSONArray, bundleContent: MutableList<DownloadableAsset>) {
        for (imgIndex in 0 until images.length()) {
            val imageObj = images.getJSONObject(imgIndex)
            if (imageObj.isNull("url")) continue

            val imageUrl = Localiser.translate(imageObj.getString("url"))
            val imageCaption = if (imageObj.has("text")) Localiser.translate(imageObj.getString("text")) else ""

            val startExtension = imageUrl.lastIndexOf('.')
            val fileExtension = imageUrl.substring(startExtension + 1)
            // A base name ending in "_fade" keeps that marker, e.g. index 2 with "photo_fade.jpg"
            // gives "gallery_2_fade.jpg", while "photo.png" at index 0 gives "gallery_0.png".
            val fileName = if (imageUrl.substring(0, startExtension).endsWith("_fade")) {
                String.format("gallery_%d_fade.%s", imgIndex, fileExtension)
            } else {
                String.format("gallery_%d.%s", imgIndex, fileExtension)
            }
            val asset = DownloadableAsset(fileName, imageUrl, DownloadableAsset.ContentType.TopGalleryImage).apply {
                caption = imageCaption
            }
            bundleContent.add(asset)
        }
    }

    /**
     * Looks the key up in the system-language data first, then in the English data; if neither has
     * it, or the key is null, the result is null.
     */
    private fun localisedBody(bodyKey: String?): JSONArray? {
        return if (bodyKey == null) null else {
            if (mSystemLanguageLocalisationData?.has(bodyKey) == true) {
                mSystemLanguageLocalisationData.getJSONArray(bodyKey)
            } else if (mEnglishLocalisationData?.has(bodyKey) == true) {
                mEnglishLocalisationData.getJSONArray(bodyKey)
            } else {
                null
            }
        }
    }

    /**
     * The body comes from, in order: info.bodyTranslated through localisation, info.body as an
     * array, a top-level "body" array, or a top-level "body" string used as a localisation key. A
     * missing body makes get throw, and the result is an empty list.
     */
    private fun parseBodyItems(bundleJson: JSONObject, bundleContent: MutableList<DownloadableAsset>): List<BundleBodyItem> {
        val bodyItems = mutableListOf<BundleBodyItem>()
        try {
            var bodyArr: JSONArray? = null
            if (bundleJson.has("info")) {
                bodyArr = if (bundleJson.getJSONObject("info").has("bodyTranslated")) {
                    localisedBody(Localiser.rawIdentifierFrom(bundleJson.getJSONObject("info").getString("bodyTranslated")))
                } else {
                    bundleJson.getJSONObject("info").getJSONArray("body")
                }
            } else if (bundleJson.get("body") is JSONArray) {
                bodyArr = bundleJson.getJSONArray("body")
            } else if (bundleJson.get("body") is String) {
                val bodyKey = Localiser.rawIdentifierFrom(bundleJson.getString("body"))
                bodyArr = localisedBody(bodyKey)
            }

            if (bodyArr != null) {
                for (j in 0 until bodyArr.length()) {
                    val bodyObj = bodyArr.getJSONObject(j)
                    // Any asset a body item carries is queued together with the bundle's other
                    // downloads.
                    val bodyItem = BundleBodyItem.fromJson(bodyObj)
                    bodyItem.asset?.let { bundleContent += it }
                    bodyItems.add(bodyItem)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bodyItems
    }

    /**
     * Builds a TrailBundle. Coordinates, intro, time, distance, kmlFile, images, icon and
     * waypointsPlaces are required; a missing one ends parsing with the bundle as filled so far.
     */
    private fun parseTrailBundle(bundleJson: JSONObject, bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = TrailBundle(context, "", "")
        try {
            bundle.title = Localiser.translate(bundleJson.getString("name"))

            bundle.latitude = bundleJson.getJSONObject("coords").getDouble("lat")
            bundle.longitude = bundleJson.getJSONObject("coords").getDouble("long")

            bundle.description = Localiser.translate(bundleJson.getJSONObject("info").getString("intro"))
            bundle.summary = if (bundleJson.getJSONObject("info").has("summary")) Localiser.translate(bundleJson.getJSONObject("info").getString("summary")) else null
            bundle.timeTaken = Localiser.translate(bundleJson.getJSONObject("info").getString("time"))
            bundle.distance = Localiser.translate(bundleJson.getJSONObject("info").getString("distance"))

            bundle.setIncludeInDefaultMap(if (bundleJson.has("onMap")) bundleJson.getBoolean("onMap") else true)

            bundle.badgeGroups = if (bundleJson.has("tags")) toStringArray(bundleJson.getJSONArray("tags")) else arrayOf();

            // The pin name comes from the first tag, lowercased with spaces and apostrophes
            // removed and hyphens turned into underscores, e.g. "Sea-Side Walk" gives
            // "pin_trail_sea_sidewalk". With no tags it is "pin_trail".
            bundle.pin = if (bundle.badgeGroups.isNotEmpty()) {
                "pin_trail_" + bundle.badgeGroups[0]!!.lowercase(Locale.getDefault()).replace(" ", "").replace("-", "_").replace("'", "")
            } else {
                "pin_trail"
            }

            val waypointPin = if (bundleJson.has("waypointPin") && !bundleJson.isNull("waypointPin")) bundleJson.getString("waypointPin") else null
            bundle.mediaLibraryWaypointPinName = handleMediaLibraryPin(waypointPin, bundleContent)

            val pin = if (bundleJson.has("pin") && !bundleJson.isNull("pin")) bundleJson.getString("pin") else null
            bundle.mediaLibraryTrailStartPinName = handleMediaLibraryPin(pin, bundleContent)

            val tours = if (bundleJson.has("tours")) bundleJson.getJSONArray("tours") else JSONArray()
            val bundleIdsWithTheme = toStringArray(tours).map { properBundleId(it!!, "theme") }
            bundle.applicableContentThemeIds = bundleIdsWithTheme

            val kmlFileUrl = Localiser.translate(bundleJson.getString("kmlFile"))
            // The route file is always stored as trail.kml, which updateContent places under
            // EnBase.
            bundleContent += DownloadableAsset("trail.kml", kmlFileUrl, DownloadableAsset.ContentType.KML)

            val images = bundleJson.getJSONArray("images")
            addGalleryImages(images, bundleContent)

            val iconUrl: String? = Localiser.translate(bundleJson.getString("icon"))
            if (!TextUtils.isEmpty(iconUrl)) {
                bundleContent += DownloadableAsset("icon.png", iconUrl, DownloadableAsset.ContentType.Icon)
            }

            // Maps waypoint index to place bundle ID, e.g. key "3" with value "12" becomes 3 to
            // "place12". JSON null values, which read back as "null", are skipped. Keys must be
            // integers.
            val waypointsPlaces = mutableMapOf<Int, String>()
            val waypointsPlacesKeys = bundleJson.getJSONObject("waypointsPlaces").keys()
            while (true) {
                if (!waypointsPlacesKeys.hasNext()) break
                val key = waypointsPlacesKeys.next()
                val value = bundleJson.getJSONObject("waypointsPlaces").getString(key)
                if (value == "null") continue
                waypointsPlaces[key.toInt()] = "place" + value
            }

            bundle.waypointPlaceMap = waypointsPlaces

            // Defined waypoints are optional; each one needs a name, a summary and coordinates.
            if (bundleJson.has("waypoints")) {
                val definedWaypoints = mutableListOf<DefinedWaypoint>()
                val waypoints = bundleJson.getJSONArray("waypoints")
                for (wIdx in 0 until waypoints.length()) {
                    val waypointObj = waypoints.getJSONObject(wIdx)
                    val coords = waypointObj.getJSONObject("coords")
                    val track = DefinedWaypoint(
                        Localiser.translate(waypointObj.getString("name")),
                        Localiser.translate(waypointObj.getString("summary")),
                        coords.getDouble("lat"), coords.getDouble("long")
                    )
                    definedWaypoints += track
                }
                bundle.setDefinedWaypoints(definedWaypoints)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Rewards that are not eligible are skipped, but the index j still advances, so each image is
     * named after the reward's position, e.g. "2.png". The try surrounds the whole loop, so one
     * bad reward ends parsing and the rewards parsed so far are returned.
     */
    private fun parseRewardBundle(bundleJson: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<Reward> {
        val rewards = mutableListOf<Reward>()
        try {
            for (j in 0 until bundleJson.length()) {
                val bundleDict = bundleJson.getJSONObject(j)
                if (!isBundleEligibleForUpdate(bundleDict)) continue

                val reward = Reward()

                reward.setRewardId(properBundleId(bundleDict.getString("rewardId"), "reward"))
                reward.name = Localiser.translate(bundleDict.getString("name"))
                // A null trailId leaves the reward without a linked trail; otherwise the ID gets
                // the "trail" prefix.
                reward.setLinkedTrailBundleId(if (bundleDict.isNull("trailId")) null else properBundleId(bundleDict.getString("trailId"), "trail"))

                reward.setImage("$j.png")
                reward.displayCode = Localiser.translate(bundleDict.getString("displayCode"))
                reward.description = Localiser.translate(bundleDict.getString("description"))

                reward.setUsageString(bundleDict.getString("usage"))

                reward.setValidFromString(if (bundleDict.isNull("validFrom")) null else bundleDict.getString("validFrom"))
                reward.setValidToString(if (bundleDict.isNull("validTo")) null else bundleDict.getString("validTo"))

                // A missing "customAwarder" counts as false.
                reward.setCustomAwarder(if (bundleDict.has("customAwarder")) bundleDict.getBoolean("customAwarder") else false)

                rewards += reward
                bundleContent += DownloadableAsset(reward.image, Localiser.translate(bundleDict.getString("icon")), DownloadableAsset.ContentType.Image)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return rewards
    }

    /**
     * Each eligible tour is written as its own bundle and resolved at once against that bundle's
     * paths. As with rewards, one JSON error stops the loop, and the paths collected so far are
     * returned.
     */
    private fun parseToursThemesBundle(toursJsonArray: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<String> {
        val pathsOfThemes = mutableListOf<String>()
        try {
            for (j in 0 until toursJsonArray.length()) {
                val tourJson = toursJsonArray.getJSONObject(j)
                if (!isBundleEligibleForUpdate(tourJson)) continue

                val bundle = ContentThemeBundle(null, null, null)
                bundle.bundleId = properBundleId(tourJson.getString("id"), "theme")
                bundle.title = Localiser.translate(tourJson.getString("name"))
                bundle.description = Localiser.translate(tourJson.getString("description"))
                bundle.subtitle = Localiser.translate(tourJson.getString("subTitle"))

                val imageURL = Localiser.translate(tourJson.getString("image"))
                // The image is named by array position plus the URL's extension, e.g. index 1 with
                // ".png" gives "1.png".
                bundle.image = "$j." + imageURL.substringAfterLast('.')
                bundleContent += DownloadableAsset(bundle.image, imageURL, DownloadableAsset.ContentType.Image)

                val bundlePaths = mTourWriter.writeBundle(bundle)
                // Only this tour's new image lacks a path at this point, so earlier assets in the
                // shared list are not moved.
                updateContent(bundleContent, bundlePaths)
                pathsOfThemes.add(bundlePaths[BundleWriter.PathType.Base]!!)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return pathsOfThemes
    }

    /**
     * Adds the prefix only if the ID does not already start with it, e.g. "5" with "reward" gives
     * "reward5", and "reward5" is unchanged.
     */
    private fun properBundleId(bundleID: String, prefix: String): String {
        return if (!bundleID.startsWith(prefix)) {
            prefix + bundleID
        } else {
            bundleID
        }
    }

    /**
     * Each eligible hunt becomes its own bundle, and its item images are resolved against that
     * bundle's paths. A JSON error stops the loop and returns the paths collected so far.
     */
    private fun parseTreasureHuntBundles(treasureHuntsJsonArray: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<String> {
        val parsedTreasureHuntPaths = mutableListOf<String>()
        try {
            for (curItem in 0 until treasureHuntsJsonArray.length()) {
                val curObj = treasureHuntsJsonArray.getJSONObject(curItem)
                if (!isBundleEligibleForUpdate(curObj)) continue

                val huntBundle = TreasureHuntBundle(null, null, null)

                huntBundle.bundleId = properBundleId(curObj.getString("id"), "hunt")
                huntBundle.title = Localiser.translate(curObj.getString("name"))
                huntBundle.setInstructions(Localiser.translate(curObj.getString("instructions")))
                huntBundle.setRewardId(properBundleId(curObj.getString("reward"), "reward"))

                val treasureHuntItems = mutableListOf<TreasureHuntItem>()
                val huntItemsArray = curObj.getJSONArray("items")
                for (huntItemIdx in 0 until huntItemsArray.length()) {
                    val huntItemJSON = huntItemsArray.getJSONObject(huntItemIdx)

                    // Item IDs depend only on position, e.g. "item0", "item1".
                    val id = "item$huntItemIdx"
                    val huntName = Localiser.translate(huntItemJSON.getString("name"))
                    val huntImageURL = Localiser.translate(huntItemJSON.getString("image"))
                    // The image name joins the hunt index and the item index, e.g. hunt 1, item 2
                    // with ".png" gives "1_2.png", which keeps names distinct across hunts.
                    val relativeFilePath = curItem.toString() + "_" + huntItemIdx + "." + huntImageURL.substringAfterLast('.')
                    // "beaconId" is optional; when it is missing, the item gets null.
                    val huntBeaconId = if (huntItemJSON.has("beaconId")) huntItemJSON.getString("beaconId") else null
                    val huntLink = huntItemJSON.getString("link")
                    bundleContent += DownloadableAsset(relativeFilePath, huntImageURL, DownloadableAsset.ContentType.Image)
                    treasureHuntItems += TreasureHuntItem(id, huntName, relativeFilePath, huntLink, huntBeaconId)
                }
                huntBundle.items = treasureHuntItems

                val bundlePaths = mTreasureHuntWriter.writeBundle(huntBundle)
                updateContent(bundleContent, bundlePaths)
                parsedTreasureHuntPaths.add(bundlePaths[BundleWriter.PathType.Base]!!)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return parsedTreasureHuntPaths
    }

    /**
     * An entry that cannot be read as a string is logged and left null in the result, at the same
     * index.
     */
    private fun toStringArray(jsonArray: JSONArray): Array<String?> {
        val result = arrayOfNulls<String>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            try {
                result[i] = jsonArray.getString(i)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return result
    }

    // MD5 of the bundle JSON, used as its version to detect changes
    private fun hashForJSONObject(bundleJson: JSONObject): String {
        val bundleDictString = bundleJson.toString()

        try {
            // Produces a 16-byte digest of the JSON text; the loop below turns it into 32
            // lowercase hex characters.
            val digest = MessageDigest.getInstance("MD5")
            digest.update(bundleDictString.toByteArray())
            val messageDigest = digest.digest()

            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF treats each byte as unsigned, so -1 becomes "ff", and the
                // padding turns 0x0A into "0a" rather than "a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Forwards the downloader's progress text, with no main message.
     */
    override fun progress(message: String) {
        mListener!!.progress(null, message)
    }

    /**
     * Parsing itself is reported as successful. Assets are missing when the downloads failed.
     */
    override fun downloadsFinished(success: Boolean) {
        // The app version is stored even when some downloads failed.
        AppUpdatedHelper(context).storeCurrentAppVersion()
        mListener!!.parsingFinished(true, !success)
    }

    /**
     * Implemented by whoever starts parsing. In the calls shown, success is always true, and
     * missingAssets is true only when downloads did not all succeed.
     */
    interface BundleCreatorListener {
        fun parsingFinished(
            success: Boolean,
            missingAssets: Boolean
        )

        /**
         * messageMain is null in every call shown, where the text comes from the downloader's
         * progress.
         */
        fun progress(messageMain: String?, messageProgress: String)
    }
}
