/*
 * Lets the user tick sections and then runs MagnusUpdater. Once the bundles are updated or already
 * current, it downloads the recorded assets for the ticked sections plus the media and pages
 * sections. ContentDownloader reports progress and the final result back here, and only a full
 * success saves the ticked sections. The closing dialog then opens MainActivity on the first run,
 * closes a host other than MainActivity, or resets the screen inside MainActivity.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.ContentDownloader
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

/**
 * The St Magnus content update with a choice of sections: the user picks the sections
 * (modules.partial_sync.section_ids) whose files to keep on the device. The bundles are updated
 * first, then the assets MagnusUpdaterDatabase recorded for those sections, the media library and
 * the general pages are downloaded where missing or out of date. The sections are kept as the
 * synced ones once all their files are downloaded.
 */
class PartialSyncFragment : BaseFragment(), MagnusUpdater.MagnusUpdaterListener, ContentDownloader.ContentDownloaderListener {

    /**
     * Pairs each configured section id with its checkbox, in configuration order; startSync reads
     * the ticks from this list.
     */
    private val sectionChecks = mutableListOf<Pair<String, CheckBox>>()
    /**
     * Captured when the sync starts and used both to pick assets and to save on success, so
     * ticking boxes during a running sync changes neither.
     */
    private var chosenSections = setOf<String>()
    private lateinit var downloadButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var progressLabel: TextView

    override fun getContentLayout(): Int {
        return R.layout.misc_partial_sync
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val ctx = context ?: return
        contentView ?: return
        val theme = Theme.getInstance()
        theme.applyColorToView("general.ui_screen_background_color", contentView)

        // The first time, this screen follows the onboarding pages as their last page dot
        val pageControl = contentView.findViewById<PageControlView>(R.id.pageControlPartialSync)
        // Page dots appear only on the first run when the theme does not hide paging; for example,
        // 3 onboarding pages give 4 dots, with index 3 as the current one.
        if (getArgumentBoolean(ARG_FIRST_TIME, false) && !theme.getBoolean("modules.onboarding.hide_paging")) {
            val onboardingPages = getArgumentInt(ARG_NUM_ONBOARDING_PAGES, 0)
            pageControl.setNumberOfPages(onboardingPages + 1)
            pageControl.setCurrentPage(onboardingPages)
            if (theme.has("modules.onboarding.paging_color")) {
                pageControl.setStrokeColor(theme.getColor("modules.onboarding.paging_color"))
            }
        } else {
            pageControl.visibility = View.GONE
        }

        theme.applyToTextView(contentView.findViewById(R.id.txtPartialSyncHeading), "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color")
        theme.applyToTextView(contentView.findViewById(R.id.txtPartialSyncBody), "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        val syncedSections = AppPreferences(ctx).partialSyncSections
        val preselectedSection = getArgumentString(ARG_PRESELECT_SECTION, null)
        val sectionIds = theme.getList("modules.partial_sync.section_ids", String::class.java)
        val sectionNames = theme.getList("modules.partial_sync.section_names", String::class.java)
        val sectionsLayout = contentView.findViewById<ViewGroup>(R.id.lytPartialSyncSections)
        // Names are looked up by the id's position, so section_names needs at least as many
        // entries as section_ids or the lookup throws.
        sectionIds.forEachIndexed { i, sectionId ->
            val check = CheckBox(ctx)
            check.text = sectionNames[i]
            theme.applyToTextView(check, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
            // A box starts ticked when its section was saved by an earlier successful sync or was
            // passed in as the preselected section.
            check.isChecked = sectionId in syncedSections || sectionId == preselectedSection
            sectionsLayout.addView(check)
            sectionChecks.add(Pair(sectionId, check))
        }

        progressBar = contentView.findViewById(R.id.prgPartialSync)
        progressLabel = contentView.findViewById(R.id.txtPartialSyncProgress)
        downloadButton = contentView.findViewById(R.id.btnPartialSyncDownload)
        theme.themeButton(downloadButton, null)
        downloadButton.setOnClickListener { startSync() }
    }

    override fun showBluetoothWarningMessage() {
        // Do nothing
    }

    /**
     * Each call builds a new BundleFileManager over the app storage folder; requireContext throws
     * if the fragment is detached.
     */
    private fun fileManager(): BundleFileManager {
        val ctx = requireContext()
        return BundleFileManager(ctx, StorageManager.getDir(ctx).absolutePath)
    }

    private fun startSync() {
        val ctx = context ?: return
        // With nothing ticked, the sync still updates the bundles and fetches the media and pages
        // sections.
        chosenSections = sectionChecks.filter { it.second.isChecked }.map { it.first }.toSet()

        // The button stays disabled until the failure dialog's OK button or syncFinished inside
        // MainActivity enables it again, so a second sync cannot start on top of a running one.
        downloadButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        progressLabel.text = Localiser.stringForIdentifier("DownloadDownloadingUpdates")

        MagnusUpdater(ctx, fileManager(), this).useRemoteData()
    }

    override fun bundleCreationSuccess() {
        val activity = activity ?: return

        // As after any content update, the service picks up the new places and beacons
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            val locationService = Intent(activity, LocationService::class.java)
            activity.stopService(locationService)
            activity.startService(locationService)
        }
        downloadAssets()
    }

    /**
     * Bundles that are already current still lead to downloads, since the files of newly ticked
     * sections may be missing.
     */
    override fun bundlesUpToDate() {
        downloadAssets()
    }

    /**
     * After a failure, nothing is downloaded and the saved sections stay as they were.
     */
    override fun bundleCreationFailed(reason: String) {
        val ctx = context ?: return
        progressBar.visibility = View.INVISIBLE
        progressLabel.text = ""

        AlertDialog.Builder(ctx)
                .setTitle(Theme.getInstance().getString("modules.updater.title"))
                .setMessage(if (reason.isEmpty()) Localiser.stringForIdentifier("updater_unknown_error") else reason)
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> downloadButton.isEnabled = true }
                .show()
    }

    private fun downloadAssets() {
        val ctx = context ?: return

        // The media library and the general pages belong to no section and are always kept
        val sections = chosenSections + MEDIA_SECTION + PAGES_SECTION
        val db = MagnusUpdaterDatabase(ctx)
        // An asset is kept when its file is absent or its recorded date is later than the file's
        // modification time; a null date counts as 0, so an existing file with no date is not
        // fetched again.
        val assets = db.assetsInSections(sections).filter {
            val file = File(it.path)
            !file.exists() || (it.lastUpdated?.time ?: 0) > file.lastModified()
        }
        // The helper is closed right after the query, since the filtered list no longer needs it.
        db.close()

        // With nothing to fetch, the success path runs directly, and that also saves the chosen
        // sections.
        if (assets.isEmpty()) {
            downloadsFinished(true)
            return
        }

        val downloader = ContentDownloader(ctx, fileManager())
        downloader.setListener(this)
        downloader.downloadContent(assets)
    }

    override fun progress(message: String) {
        progressLabel.text = message
    }

    override fun downloadsFinished(success: Boolean) {
        val ctx = context ?: return
        progressBar.visibility = View.INVISIBLE

        // Sections are saved only on success, so a partial download leaves the earlier set in
        // place for the next preselection.
        if (success) {
            AppPreferences(ctx).partialSyncSections = chosenSections
        }

        // A failure shows the theme's missing-assets text instead of a localised string.
        val message = if (success) Localiser.stringForIdentifier("UpdaterUpdateCompleteBody") else Theme.getInstance().getString("modules.updater.intro_missing_assets")
        AlertDialog.Builder(ctx)
                .setTitle(Theme.getInstance().getString("modules.updater.title"))
                .setMessage(message)
                .setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> syncFinished() }
                .setCancelable(false)
                .show()
    }

    /**
     * On the first run, MainActivity starts in a cleared task, so nothing earlier stays on the
     * back stack; another host activity is closed, and inside MainActivity the screen is reset for
     * another sync.
     */
    private fun syncFinished() {
        val activity = activity ?: return

        if (getArgumentBoolean(ARG_FIRST_TIME, false)) {
            val intent = Intent(activity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else if (activity !is MainActivity) {
            activity.finish()
        } else {
            downloadButton.isEnabled = true
            progressLabel.text = ""
        }
    }

    companion object {
        private const val ARG_FIRST_TIME = "FIRST_TIME"
        private const val ARG_NUM_ONBOARDING_PAGES = "NUM_ONBOARDING_PAGES"
        private const val ARG_PRESELECT_SECTION = "PRESELECT_SECTION"

        // The sections MagnusUpdater records the media library and the general pages under
        private const val MEDIA_SECTION = "__media"
        private const val PAGES_SECTION = "_pages"
    }
}
