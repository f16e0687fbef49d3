/*
 * Synchronises locally stored content bundles with remote JSON data. useRemoteData asks the
 * downloader when the data last changed and compares that with the stored date; if the remote data
 * is newer, or checks are skipped, it downloads the JSON, records the date and parses it with
 * Klaxon into MagnusData. handleMagnusData then deletes bundles that no longer appear in the data,
 * writes page, trail, place, marker, badge, FAQ and icon bundles through three bundle writers, and
 * registers beacons. A preferences-backed registry of per-bundle modified strings decides through
 * status which bundles get rewritten. MagnusUpdaterDatabase records the assets of written bundles,
 * and outcomes reach the optional listener.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import com.android.volley.VolleyError
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.File
import java.io.StringReader
import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.cms.BadgeBundleWriter
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleWriter
import uk.co.lanbetro.core.cms.BundleWriter.PathType
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.DownloadableAsset.ContentAction
import uk.co.lanbetro.core.cms.DownloadableAsset.ContentType
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.beacons.NBeacon
import uk.co.lanbetro.core.modules.beacons.NBeaconManager
import uk.co.lanbetro.core.theme.Theme

// Main class
class MagnusUpdater(private val context: Context, fileManager: FileManager, val listener: MagnusUpdaterListener?)
{
    // Interface on bundle retrieval
    interface MagnusUpdaterListener
    {
        // Called once handleMagnusData has written everything and saved the registry;
        // bundlesUpToDate fires when the server date is not later than the stored one, and
        // bundleCreationFailed carries the error description when the date lookup or the download
        // fails.
        fun bundleCreationSuccess()
        fun bundlesUpToDate()
        fun bundleCreationFailed(reason:String)
    }

    // Variables
    private val pageBundleWriter: PageBundleWriter
    private val trailBundleWriter: TrailBundleWriter
    private val badgeBundleWriter: BadgeBundleWriter
    /**
     * Only the first UUID listed in the theme is used; when the key is missing or the list is
     * empty this is null and writeBeacons registers no beacons at all.
     */
    private val beaconsUUID = if (Theme.getInstance().has("modules.beacons.monitor_uuids")) Theme.getInstance().getList("modules.beacons.monitor_uuids", String::class.java).firstOrNull() else null
    private val beaconManager : NBeaconManager
    /**
     * Receives the downloaded assets of each written bundle, keyed by section id, "_pages" or
     * "__media", and is cleared by parent or section when bundles are deleted.
     */
    private val db : MagnusUpdaterDatabase

    /**
     * When true, useRemoteData skips the server date check and always downloads, storing the
     * current time as the update date.
     */
    var skipUpdateCheck = false
    private val downloader : RemoteBundleDownloader

    /**
     * Holds the last modified string per bundle id; status reads it, and handlers write to it
     * after writing a bundle.
     */
    private val bundleRegistry = PreferencesBundleRegistry(context)

    private val testBeaconMap = mapOf("24317 01" to "24317 57", "24317 02" to "24317 58", "24317 13" to "24317 59", "24317 04" to "24317 60", "24317 06" to "24317 61")

    init {
        // Initialise variables
        beaconManager = NBeaconManager(context)
        db = MagnusUpdaterDatabase(context)
        val appInstance = ""
        val appKey = ""
        val authUrl = ""
        val localisationBaseUrl = ""
        // Read from the theme at construction, so the theme must already be loaded before this
        // class is created.
        val downloadUrl = Theme.getInstance().getString("modules.updater.download_url")
        downloader = RemoteBundleDownloader(appInstance, appKey, authUrl, downloadUrl, localisationBaseUrl)
        // Loaded before any status call, so that bundles written in earlier runs are not treated
        // as NEW.
        bundleRegistry.load()

        // Declare the bundle writers we are going to use
        pageBundleWriter = PageBundleWriter(fileManager)
        trailBundleWriter = TrailBundleWriter(fileManager)
        badgeBundleWriter = BadgeBundleWriter(fileManager)
        // All three writers are fixed to English content.
        pageBundleWriter.language = "en"
        trailBundleWriter.language = "en"
        badgeBundleWriter.language = "en"
    }


// Handling Magnus data

    fun useRemoteData()
    {
        // With checks skipped, the date passed on is now, so the stored update date becomes the
        // download time rather than the server's date.
        if (skipUpdateCheck)
            downloadLatestJson(Date())

        else
            downloader.checkForWhenDataLastUpdated { date, errorDescription, _ ->
                if (date == null)
                    // A null date means the lookup failed, and the listener gets the downloader's
                    // error text.
                    listener?.bundleCreationFailed(errorDescription)
                else if (isUpdateRequired(date))
                    downloadLatestJson(date)
                else
                    listener?.bundlesUpToDate()
            }
    }

    private fun downloadLatestJson(date: Date)
    {
        // The callback runs asynchronously, so the listener is called from inside it rather than
        // when this method returns.
        downloader.simpleDownloadData(object : RemoteBundleDownloader.DownloadListener {
            // Got the data
            override fun dataDownloaded(json: JSONObject?, errorDescription: String?, error: VolleyError?)
            {
                // A missing payload is reported as a failure, with an empty string when the
                // downloader gave no description.
                if (json == null) return errorGettingData(errorDescription ?: "", error)
                println("Got MagNus data!")
                // The date is stored before the JSON is processed, so the next isUpdateRequired
                // check compares against it.
                setUpdateDate(date) // store the last download date
                handleJson(json)
            }

            fun errorGettingData(errorDescription: String, error: VolleyError?)
            {
                listener?.bundleCreationFailed(errorDescription)
            }
        })
    }

    private fun isUpdateRequired(serverLastUpdated: Date) : Boolean {
        // Strictly later only: a server date equal to the stored one counts as up to date. For
        // example, stored 10:00 and server 10:00 gives false.
        return serverLastUpdated > AppPreferences(context).lastUpdatedOnServer
    }

    internal fun setUpdateDate(serverLastUpdated: Date) {
        AppPreferences(context)
            .setLastUpdatedOnServer(serverLastUpdated)
        bundleRegistry.updateLastModifiedDate(serverLastUpdated)
        bundleRegistry.save()
    }

    private fun handleJson(json: JSONObject)
    {
        // Turns the org.json object back into text so that Klaxon can parse it.
        return handleJson(json.toString())
    }

    private fun handleJson(data: String)
    {
        val dateConverter = DateConverter()

        // Fields marked with KlaxonDate are converted by DateConverter while mapping into
        // MagnusData.
        val klaxon = Klaxon()
                .fieldConverter(KlaxonDate::class, dateConverter) // your DateConverter will automatically be found

        // Parsing happens in two steps: first into a generic JsonObject, then into MagnusData
        // below.
        val parsedJson = klaxon.parser(MagnusData::class).parse(StringReader(data)) as JsonObject
        val magnusData = klaxon.fromJsonObject(parsedJson, MagnusData::class.java, MagnusData::class) as MagnusData?

        if (magnusData != null)
            // If mapping yields null, nothing is written and no listener callback is made.
            handleMagnusData(magnusData)
    }

    private fun handleMagnusData(data: MagnusData)
    {
        // Beacon registration is opened and emptied first, so writeBeacons rebuilds the full set
        // before endRegistration(true) closes it.
        beaconManager.startRegistration()
        beaconManager.clearBeacons()
        // Deletions run before any writes, so bundles that are written again in this pass are not
        // removed afterwards.
        deleteDefunctBundles(data.sections)
        deleteDefunctPages(data.pages)

        // general pages aren't in trails, so are handled separately
        for (page in data.pages)
            handlePage(page)

        // The index becomes the trail's order, so trails keep the order of the sections in the
        // data.
        data.sections.forEachIndexed { i, section -> handleSection(section, i) }

        writeBadgeGroups(data.sections)
        writeBeacons(data.sections)

        // FAQs don't appear as 'general pages'
        handleFaqs(data.faqs)

        handleIcons(data.icons)

        // The bundle cache is cleared only after all writes, so later reads pick up the new and
        // deleted bundles.
        LanbeTroBundleManager.clearCache()
        beaconManager.endRegistration(true)
        // Saves every registerBundle call made during this pass in one go.
        bundleRegistry.save()
        listener?.bundleCreationSuccess()
    }

    /**
     * Deletes the place and trail bundles that no longer match anything in Magnus.
     * @param sections Magnus sections list
     */
    private fun deleteDefunctBundles(sections: List<MagnusSection>)
    {
        val placeBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        val trailBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
        // A place bundle survives if its id matches either a location ("place-" + id) or a marker
        // ("placemarker-" + section id + "-" + index); sections with null lists contribute no ids.
        val locationsBundleIds = sections.flatMap { it.locations?.map{ l -> bundleId(l) } ?: listOf() }
        val markersBundleIds = sections.flatMap { it.markers?.mapIndexed { i, m -> bundleId(m, it, i) } ?: listOf() }
        val placesToDelete = placeBundles.filter { it.bundleId !in locationsBundleIds && it.bundleId !in markersBundleIds }
        // A trail is deleted when no section yields its id, for example "trail-bath" is removed
        // once no section has id "bath".
        val trailsToDelete = trailBundles.filter { trailBundle -> sections.none{ bundleId(it) == trailBundle.bundleId } }

        if (placesToDelete.isNotEmpty())
        {
            placesToDelete.forEach { it.pathToBundle.deleteRecursively() }
            // Database records are removed by the place bundle id as parent, after the bundle
            // folders are deleted.
            placesToDelete.forEach{ db.deleteAllWithParent(it.bundleId) }
        }
        trailsToDelete.forEach { it.pathToBundle.deleteRecursively() }
        // Trail records are removed by the trail's section, matching the section id that
        // handleSection passes to db.update.
        trailsToDelete.forEach { db.deleteAllInSection(it.section) }
    }

    private fun deleteDefunctPages(pages: List<MagnusPage>)
    {
        val pageBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java)
        // Only bundles of the "page" kind are checked; place bundles are handled by
        // deleteDefunctBundles.
        val pagesBundleIds = pages.map { bundleId(it) }

        // page bundles whose id ends with '_' (such as the FAQs page) are kept
        val pagesToDelete = pageBundles.filter { !pagesBundleIds.contains(it.bundleId) && !it.bundleId.endsWith("_") }
        pagesToDelete.forEach { it.pathToBundle.deleteRecursively() }
        pagesToDelete.forEach { db.deleteAllWithParent(it.bundleId) }
    }

    private fun writeBadgeGroups(sections: List<MagnusSection>)
    {
        // One group per section, for example id "Bath-To-Wells" gives tag "Bath-To-Wells", tagName
        // "Bath to Wells" and filename "badge_Bath_To_Wells".
        val badgeGroups = sections.map { mapOf("tag" to it.id, "tagName" to badgeGroupNameForSection(it), "filename" to "badge_"+it.id.replace("-", "_")) }
        // Lightweight place entries, built without a context, tie each location's place id to its
        // section's badge group for the badge writer.
        val bundles = sections.flatMap { it.locations?.map { l -> PageBundle(null, bundleId(l), 0,0,false).apply { type = 1; this.badgeGroups = arrayOf(it.id) } } ?: listOf() }

        // The group maps are serialised by Klaxon and re-read as an org.json JSONArray, which is
        // the form the writer takes.
        badgeBundleWriter.writeBundle(bundles, JSONArray(Klaxon().toJsonString(badgeGroups)), true)
    }

    private fun writeBeacons(sections: List<MagnusSection>)
    {
        val locations = sections.flatMap { it.locations ?: emptyList() }
        for (location in locations) {
            // An id such as "24317 01" gives the numbers 24317 and 1; parts that are not integers
            // are dropped, and the beacon is registered only when exactly two numbers remain,
            // passed in that order.
            val beaconIDparts = location.beaconID.split(" ").mapNotNull { it.toIntOrNull() }
            if (beaconsUUID != null && beaconIDparts.size == 2)
                beaconManager.registerBeacon(NBeacon(location.beaconID, beaconsUUID, beaconIDparts[0], beaconIDparts[1]))
        }
    }

    private fun badgeGroupNameForSection(section: MagnusSection): String
    {
        // Dashes become spaces and only the first character is upper-cased, for example
        // "bath-to-wells" gives "Bath to wells"; the " To " replacement only changes ids that
        // already contain "To".
        return section.id.replace("-", " ").capitalize().replace(" To ", " to ")
    }

    /**
     * Heading text for each resource category, used by bodyItemsFromResources; categories not
     * listed fall back to the capitalised category name.
     */
    private val categoryHeadings = mapOf("advice" to "Advice \u2192", "landscape" to "Landscape \u2193", "historical" to "Historical \u2190", "response" to "Response \u2191", "reflective" to "Reflective \u2192\u2190", "engagement" to "Engagement \u2190\u2192", "prayer" to "Prayer \u26ac")

    private fun handleIcons(icons: List<MagnusIcon>)
    {
        // Without a media bundle the icons are skipped entirely.
        val bundle = MediaLibrary.getMediaBundle() ?: return
        val assets = icons.map {
            val extension = File(it.icon).extension
            // The file name keeps the URL's extension, for example id "map-pin" with an icon URL
            // ending "pin.svg" gives "map_pin.svg".
            val filename = it.id.replace("-", "_") + "." + extension
            val asset = DownloadableAsset(filename, it.icon, ContentType.Image)
            asset.lastUpdated = it.modified
            asset.resourceId = it.id
            asset
        }
        // The writer returns the folder paths used by update to place each asset.
        val paths = pageBundleWriter.writeBundle(bundle, listOf(), assets)
        val downloadedAssets = this.update(assets, paths, bundle)

        // Icon assets are recorded under the fixed key "__media".
        db.update(downloadedAssets, bundle, "__media")
    }

    /**
     * The trailing underscore keeps this bundle out of deleteDefunctPages' deletion, since it
     * never matches a "page-" id from the data.
     */
    private val faqsBundleId = "pagefaqs_"

    private fun handleFaqs(faqs: List<MagnusFaqs>)
    {
        // write a faqs page for multiple items
        val faqsBody = HtmlBody()
        // Each FAQ group becomes an h1 with its subject, followed by an h2 question and a
        // paragraph answer for each entry.
        for (f in faqs)
        {
            faqsBody.add(HtmlElement("h1", f.subject, ""))
            for (faq in f.faqs)
                faqsBody.add(HtmlElement("h2", faq.q, "")).add(HtmlElement.p(faq.a))
        }
        val faqsData = BundleBodyItem(BodyItemType.HTML, faqsBody.string(), null, null)

        // no fade image therefore no image icon
        val faqsBundle = PageBundle(context, faqsBundleId, "page").apply { title = "FAQs" }
        // Written on every pass, with no status check and no registry entry, so the FAQ page is
        // always rebuilt.
        pageBundleWriter.writeBundle(faqsBundle, listOf(faqsData), listOf())
    }

    private fun handleSection(section: MagnusSection, index: Int)
    {
        val id = bundleId(section)
        val sectionStatus = status(id, section.modified)

        // count how many locations have changed - if any have changed, regenerate the whole trail
        val countOfChangedLocations = section.locations?.map{ l -> status(bundleId(l), l.modified) }?.filter { it != BundleStatus.UNCHANGED }?.size ?: 0
        val trailLocationsChanged = countOfChangedLocations > 0

        // handle section markers
        section.markers?.forEachIndexed { i, m -> handleMarker(m, section, i) }

        if (sectionStatus == BundleStatus.UNCHANGED && !trailLocationsChanged)
        {
            // With nothing changed, each location still goes through handleLocation, which returns
            // early for unchanged ones without writing, and the trail is neither rewritten nor
            // re-registered.
            section.locations?.forEach { handleLocation(it, section, true) } // checks for changes itself
        }
        else
        {
            // create main trail bundle
            val trailBundle = TrailBundle(context, id, 1, 0)

            // The title is escaped, while the intro goes in a paragraph and the content is
            // inserted as raw HTML.
            trailBundle.title = Html.escapeHtml(section.title)
            trailBundle.description = HtmlBody().add(HtmlElement.p(section.intro)).add(HtmlElement.raw(section.content)).string()

            // Missing "Length" or "Time" entries become empty strings.
            trailBundle.distance = (section.data["Length"] as String?) ?: ""
            trailBundle.timeTaken = (section.data["Time"] as String?) ?: ""

            trailBundle.section = section.id
            trailBundle.order = index

            // we need something to grab the latitude longitude from for the trail list 'map'
            section.locations?.firstOrNull()?.let {
                trailBundle.latitude = it.lat
                trailBundle.longitude = it.lng
            }
            trailBundle.pin = section.id

            // the trail bundle is only written when the section has locations
            val locations = section.locations
            if (locations != null)
            {
                // Each location is written as a place bundle, and its waypoint carries that
                // bundle's id.
                val definedWaypoints = locations.map { handleLocation(it, section) }
                trailBundle.definedWaypoints = definedWaypoints

                val waypointsWithNullPBIDs = definedWaypoints.filter { it.placeBundleId == null }
                if (waypointsWithNullPBIDs.count() == 0)
                    // Maps each waypoint's position to its place bundle, for example {0:
                    // "place-12", 1: "place-15"}.
                    trailBundle.waypointPlaceMap = definedWaypoints.mapIndexed { i, w -> i to w.placeBundleId!! }.toMap()

                val assets = mutableListOf<DownloadableAsset>()

                // kml route
                val kmlRoute = DownloadableAsset("trail.kml", section.route, ContentType.KML).apply { lastUpdated = section.modified; resourceId = "${section.id}-kml" }
                assets.add(kmlRoute)

                // banner image
                val bannerImage = DownloadableAsset("banner.png", section.banner, ContentType.Image).apply{lastUpdated = section.modified; resourceId = "${section.id}-banner"}
                assets.add(bannerImage)

                // The same banner URL is also fetched a second time and cropped to make the trail
                // icon.
                val bannerIcon = DownloadableAsset("icon@2x.png", section.banner, ContentType.Icon).apply{lastUpdated = section.modified; resourceId = "${section.id}-icon"; action = ContentAction.DownloadThenCropToIcon}
                assets.add(bannerIcon)

                val paths = trailBundleWriter.writeBundle(trailBundle)
                val downloadedAssets = this.update(assets, paths, trailBundle)

                // Trail assets are recorded under the section id, which deleteDefunctBundles later
                // uses to remove them.
                db.update(downloadedAssets.toMutableList(), trailBundle, section.id)
            }

            // Registered even when the section has no locations and no trail bundle was written.
            bundleRegistry.registerBundle(trailBundle.bundleId, section.modified.toString())
        }
    }

    private fun handlePage(page: MagnusPage)
    {
        val id = bundleId(page)
        // A page without a modified date is compared using the current time.
        val pageStatus = status(id, (page.modified ?: Date()))
        
        if (pageStatus == BundleStatus.UNCHANGED)
            return

        val pageBundle = PageBundle(context, id, 1, 0, false).apply { this.title = page.title }
        pageBundle.type = 0 // general page

        val data: MutableList<BundleBodyItem> = mutableListOf()
        val assets: MutableList<DownloadableAsset> = mutableListOf()

        for (content in page.content)
        {
            // Content blocks of unknown types yield null and are left out of the page.
            val bodyItem = when (content.type)
            {
                "content" -> BundleBodyItem(BodyItemType.HTML, content.text ?: "", null, null)
                "table" -> { val html = content.rows?.let { htmlForTable(it) } ?: ""; BundleBodyItem(BodyItemType.HTML, html, null, null) }
                "embed" -> BundleBodyItem(BodyItemType.HTML, content.text ?: "", null, null)
                "images" -> { val html = content.images?.let { htmlForPageGallery(page, it, assets) } ?: ""; BundleBodyItem(BodyItemType.HTML, html, null, null) }
                else -> null
            }
            if (bodyItem != null)
                data.add(bodyItem)
        }

        val paths = pageBundleWriter.writeBundle(pageBundle, data, assets)
        val downloadedAssets = this.update(assets, paths, pageBundle)

        // All general page assets are recorded under the shared key "_pages".
        db.update(downloadedAssets.toMutableList(), pageBundle, "_pages")

        bundleRegistry.registerBundle(pageBundle.bundleId, page.modified.toString())
    }

    private fun htmlForTable(rows: List<List<String>>): String
    {
        // Rows and cells are wrapped as given, for example [["a","b"]] gives
        // "<table><tr><td>a</td><td>b</td></tr></table>".
        val sb = StringBuilder("<table>")
        for (row in rows)
        {
            sb.append("<tr>")
            for (cell in row)
                sb.append("<td>$cell</td>")
            sb.append("</tr>")
        }
        sb.append("</table>")
        return sb.toString()
    }

    private fun htmlForPageGallery(page: MagnusPage, images: List<MagnusPageImage>, assets: MutableList<DownloadableAsset>): String
    {
        val sb = StringBuilder("<div class='gallery-slider'><ul>")
        for (image in images)
        {
            // Images whose URL has no last path segment are skipped, and the segment becomes the
            // local file name.
            val fileName = Uri.parse(image.url).getLastPathSegment() ?: continue

            val galleryImage = DownloadableAsset(fileName, image.url, ContentType.Image).apply{lastUpdated = page.modified ?: Date(); resourceId = "${page.id}-$relativePath"}
            galleryImage.action = ContentAction.Download
            // Each gallery image's parent is the page's bundle id, which is also what update later
            // sets.
            galleryImage.parent = bundleId(page)
            assets.add(galleryImage)

            // Single quotes in a caption become &apos; so they cannot end the quoted alt
            // attribute.
            sb.append("<li><a href='images/$fileName'><img " + (if (!image.caption.isNullOrEmpty()) "alt='" + image.caption.replace("'", "&apos;") + "'" else "") + " src='images/$fileName'></a></li>")
        }
        sb.append("</ul></div>")

        return sb.toString()
    }

    private fun handleMarker(marker: MagnusMarker, section: MagnusSection, index: Int)
    {
        val id = bundleId(marker, section, index)
        val bundle = PageBundle(context, id, 1, 0, false)
        // On API 24 and above the legacy mode flag is passed; both branches strip the HTML down to
        // plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bundle.title = Html.fromHtml(marker.title, Html.FROM_HTML_MODE_LEGACY).toString()
            bundle.subtitle = Html.fromHtml(marker.summary, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            bundle.title = Html.fromHtml(marker.title).toString()
            @Suppress("DEPRECATION")
            bundle.subtitle = Html.fromHtml(marker.summary).toString()
        }

        bundle.type = 1 // marker
        bundle.latitude = marker.lat
        bundle.longitude = marker.lng
        bundle.pinName = marker.iconType
        // Markers are map pins only, added to the default map with no badge groups.
        bundle.pinOnly = true
        bundle.includeInDefaultMap = true
        bundle.badgeGroups = emptyArray()

        // Written with no body and no assets on every call.
        pageBundleWriter.writeBundle(bundle, listOf(), listOf())
    }

    private fun handleLocation(location: MagnusLocation, section: MagnusSection, addToAllPlacesOnly: Boolean = false): DefinedWaypoint
    {
        val id = bundleId(location)
        val locationStatus = status(id, location.modified)

        // create place bundle for each place
        val bundle = PageBundle(context, id,1,0, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            bundle.title = Html.fromHtml(location.title, Html.FROM_HTML_MODE_LEGACY).toString()
        else
            @Suppress("DEPRECATION") // have to use Html.fromHtml for backwards compatibility
            bundle.title = Html.fromHtml(location.title).toString()
        bundle.latitude = location.lat
        bundle.longitude = location.lng
        // Dashes are removed before parsing, so "1-2" gives 12; a missing or non-numeric order
        // gives Int.MAX_VALUE.
        val order = location.beaconOrder?.replace("-", "")?.toIntOrNull() ?: Int.MAX_VALUE
        bundle.order = order
        bundle.type = 1 // pin
        bundle.beaconId = location.beaconID
        bundle.section = section.id
        bundle.badgeGroups = arrayOf(section.id)
        bundle.includeInDefaultMap = true

        // Unchanged locations on the unchanged-trail path return their waypoint without writing
        // the bundle or touching the registry.
        if (addToAllPlacesOnly && locationStatus == BundleStatus.UNCHANGED)
            return definedWaypoint(location, id)

        val data = mutableListOf<BundleBodyItem>()
        val assets = mutableListOf<DownloadableAsset>()
        
        assets.addAll(galleryImagesFromResources(location.resources))
        // The first gallery photo, if there is one, is reused as the source for the cropped place
        // badge.
        val firstImage = assets.firstOrNull()
        if (firstImage?.url != null)
        {
            val locationBadge = DownloadableAsset("badge.png", firstImage.url.toString(), ContentType.Icon).apply { lastUpdated = location.modified; resourceId = "${location.id}-icon"; action = ContentAction.DownloadThenCropToIcon }
            assets.add(locationBadge)
        }

        val summaryHtml = HtmlBody().add(HtmlElement("p", location.summary, "")).string()
        data.add(BundleBodyItem(BodyItemType.HTML, summaryHtml, null, null))

        val (bodyItems, resourceAssets) = bodyItemsFromResources(location.resources)
        data.addAll(bodyItems)
        // Picks up the assets of the categorised audio and document items; assets from the
        // additional resources sit inside the collapse block and come through resourceAssets
        // instead.
        assets.addAll(data.mapNotNull { it.asset })
        assets.addAll(resourceAssets)

        val paths = pageBundleWriter.writeBundle(bundle, data, assets)
        val downloadedAssets = this.update(assets, paths, bundle)

        // Place assets are recorded under the section id, alongside the trail's own assets.
        db.update(downloadedAssets.toMutableList(), bundle, section.id)

        bundleRegistry.registerBundle(bundle.bundleId, location.modified.toString())
        return definedWaypoint(location, id)
    }

    private fun bodyItemsFromResources(resources: List<MagnusResource>): Pair<List<BundleBodyItem>, List<DownloadableAsset>>
    {
        val data = mutableListOf<BundleBodyItem>()

        // Categories come out in this fixed order, and a category gets its heading only when it
        // has at least one audio or document item that is not marked additional.
        for (category in listOf("advice", "landscape", "historical", "response", "reflective", "engagement", "prayer"))
        {
            // Audio items carry their summary as the caption; document items below carry the
            // summary as data and the title as caption.
            val categoryAudio = resources.filter { it.type == "audio" && it.category == category && !it.additional }
                    .map { val asset = DownloadableAsset("audio_" + it.id + ".mp3", it.url, ContentType.Audio, it.id, it.modified); BundleBodyItem(BodyItemType.AUDIO, data = "", asset = asset, caption = it.summary) }

            val categoryDocuments = resources.filter { it.type == "document" && it.category == category && !it.additional }
                    .map { val asset = DownloadableAsset("document_" + it.id + ".pdf", it.url, ContentType.Document, it.id, it.modified); BundleBodyItem(BodyItemType.DOCUMENT, data = it.summary, asset = asset, caption = it.title) }

            val categoryHeading = categoryHeadings[category] ?: category.capitalize()
            val categoryHeadItem = BundleBodyItem(BodyItemType.HTML, data = "<h1 class='resource-section'>$categoryHeading</h1>", asset = null, caption = null)
            if (categoryAudio.isNotEmpty() || categoryDocuments.isNotEmpty()) {
                data.add(categoryHeadItem)
                data.addAll(categoryAudio)
                data.addAll(categoryDocuments)
            }
        }

        // Resources marked additional, whatever their category, are gathered into one collapsible
        // block placed after all categories.
        val additionals = resources.filter { (it.type == "audio" || it.type == "document") && it.additional }
                .map { if (it.type == "audio") { val asset = DownloadableAsset("audio_" + it.id + ".mp3", it.url, ContentType.Audio, it.id, it.modified); BundleBodyItem(BodyItemType.AUDIO, data = "", asset = asset, caption = it.summary) } else { val asset = DownloadableAsset("document_" + it.id + ".pdf", it.url, ContentType.Document, it.id, it.modified); BundleBodyItem(BodyItemType.DOCUMENT, data = it.summary, asset = asset, caption = it.title) }}
        val collapsibleItem =
            if (additionals.isNotEmpty())
            {
                val html = additionals.mapNotNull { it.toHtml() }.joinToString("")
                // Labels for the collapse control in its shown and hidden states.
                val properties = mutableMapOf<String, String>("revealHeader" to "Show additional resources", "hideHeader" to "Hide additional resources")
                BundleBodyItem(BodyItemType.COLLAPSE, data = html, asset = null, caption = null, info = properties)
            } else null

        if (collapsibleItem != null)
            data.add(collapsibleItem)
        // Returned separately so the caller can add these assets, since the collapse item itself
        // has none.
        val assets = additionals.mapNotNull { it.asset }

        return Pair(data, assets)
    }

    private fun galleryImagesFromResources(resources: List<MagnusResource>): List<DownloadableAsset>
    {
        val photos = resources.filter { it.type == "photo" }
        return photos.mapIndexed{ i, p ->
            val fileWithoutExtension = File(URL(p.url).path).nameWithoutExtension
            val suffix = if (fileWithoutExtension.endsWith("_fade")) "_fade" else ""
            val extension = File(URL(p.url).path).extension
            // default to jpg if the url gives no extension
            val filename = "gallery_" + i + "" + suffix + "." + (if(extension == "") "jpg" else extension)
            DownloadableAsset(filename, p.url, ContentType.TopGalleryImage).apply{resourceId = p.id; lastUpdated = p.modified}
        }
    }


// Names
    fun bundleId(section: MagnusSection) : String {
        // The prefixes "trail-", "place-", "placemarker-" and "page-" keep ids of different kinds
        // apart and are what the deletion passes match against.
        return "trail-" + section.id
    }
    fun bundleId(location: MagnusLocation) : String {
        return "place-" + location.id
    }
    fun bundleId(marker: MagnusMarker, section: MagnusSection, index: Int) : String {
        // Marker ids depend on position, so reordering a section's markers gives them different
        // ids.
        return "placemarker-" + section.id + "-" + index
    }
    fun bundleId(page: MagnusPage) : String {
        return "page-" + page.id
    }
    fun definedWaypoint(location: MagnusLocation, placeBundleId: String) : DefinedWaypoint {
        // The waypoint takes the raw location title and summary, unlike the place bundle title,
        // which is stripped of HTML.
        val r = DefinedWaypoint(location.title, location.summary, location.lat, location.lng)
        r.placeBundleId = placeBundleId
        return r
    }

// Status determination
    enum class BundleStatus {
        NEW,
        MODIFIED,
        UNCHANGED
    }
    fun status(bundleId: String, lastModified: Date): BundleStatus
    {
        return when {
            // NEW is checked first, so a bundle the registry does not know is never reported as
            // MODIFIED; otherwise the stored string is compared with lastModified.toString().
            bundleRegistry.isBundleNew(bundleId) -> BundleStatus.NEW
            bundleRegistry.hasBundleChanged(bundleId, lastModified.toString()) -> BundleStatus.MODIFIED
            else -> BundleStatus.UNCHANGED
        }
    }

// File locations
    fun update(assets: List<DownloadableAsset>, paths: Map<BundleWriter.PathType, String>, bundle: LanbeTroBundle): List<DownloadableAsset>
    {
        // Icon and KML assets have no folder here and keep just their relative path.
        val pathMap = mapOf(ContentType.Image to PathType.Images, ContentType.TopGalleryImage to PathType.Images, ContentType.Audio to PathType.Audio, ContentType.Video to PathType.Video, ContentType.Document to PathType.Documents)
        // Assets without a URL are dropped; the rest are updated in place and returned.
        return assets.filter{ it.url !== null }.map{ asset ->
            val assetPath = asset.path // if it already has the path or if not work out what it should be
            if (assetPath == null)
            {
                val pathKey = pathMap[asset.contentType]
                if (pathKey == null)
                    // Only assets with no path are given one, so a path that is already set is
                    // kept.
                    asset.path = asset.relativePath
                else
                    asset.path = File(pathKey.folder, asset.relativePath).path
            }
            // Every returned asset is tied to the bundle that was just written, replacing any
            // earlier parent.
            asset.parent = bundle.bundleId
            asset
        }
    }

}
