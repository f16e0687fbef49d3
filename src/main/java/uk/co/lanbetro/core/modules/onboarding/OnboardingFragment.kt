/*
 * Runs a paged onboarding flow. It builds an OnboardingViewModel from the current location and
 * storage permission state, renders the current page into the views, and advances when buttons are
 * tapped. Info pages advance at once. Location and Storage pages request a permission and then
 * wait for a local "BROADCAST_PERMISSION_CHANGED" broadcast, which advances the page only while
 * waitingForPermissionChanged is set. setupContentLayout must run before any tap, because it
 * initialises the lateinit views, the view model and the location helper. When the view model
 * reports it is finished, the receiver is unregistered and the task is replaced by the main,
 * partial-sync or updater activity, chosen by theme flags.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.SupportMapFragment
import com.thefinestartist.finestwebview.FinestWebView

import java.util.Date

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.BaseActivity
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.modules.updater.UpdaterFragment
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.FontStyle
import uk.co.lanbetro.core.theme.Theme

class OnboardingFragment : BaseFragment(), LocationHelper.LocationHelperDelegate {
    override fun getContentLayout(): Int {
        return R.layout.activity_onboarding
    }

    /**
     * Set just before a permission request starts. It is cleared by the receiver, or by
     * askForStoragePermission when no request was made, so broadcasts arriving outside a request
     * never move the page.
     */
    private var waitingForPermissionChanged: Boolean = false

    private lateinit var viewModel: OnboardingViewModel
    private lateinit var locationHelper: LocationHelper

    private lateinit var heading: TextView
    private lateinit var body: TextView
    private lateinit var image: ImageView
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button
    private lateinit var placesTrailsLogo: ImageView
    private lateinit var pageControl: PageControlView
    private lateinit var topLogo: ImageView

    private val theme = Theme.getInstance()

    private lateinit var dummyMap: SupportMapFragment

// Overrides

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // With no view, nothing below runs and every lateinit field stays unset.
        if (contentView == null) {
            return
        }

        // Setup needs an attached activity for the storage permission check and for the
        // BaseFragmentActivity cast passed to LocationHelper.
        activity?.let {
            // The map fragment from the layout is created and resumed by hand, and its map is
            // requested with an empty callback.
            dummyMap = childFragmentManager.findFragmentById(R.id.mapDummy) as SupportMapFragment
            dummyMap.onCreate(savedInstanceState)
            dummyMap.onResume()
            dummyMap.getMapAsync { }

            heading = contentView.findViewById(R.id.txtHeading)
            theme.setFontStyle(FontStyle.BOLD, heading)
            body = contentView.findViewById(R.id.txtBody)
            theme.setFontStyle(FontStyle.REGULAR, body)
            image = contentView.findViewById(R.id.imgImage)
            primaryButton = contentView.findViewById(R.id.btnPrimary)
            secondaryButton = contentView.findViewById(R.id.btnSecondary)
            placesTrailsLogo = contentView.findViewById(R.id.imgPlacesTrailsLogo)
            topLogo = contentView.findViewById(R.id.imgTopLogo)

            pageControl = contentView.findViewById(R.id.pageControl)
            // INVISIBLE keeps the control's layout space, unlike GONE. The paging colour is only
            // applied when paging is not hidden.
            if (theme.getBoolean("modules.onboarding.hide_paging")) {
                pageControl.visibility = View.INVISIBLE
            }
            else if (theme.has("modules.onboarding.paging_color")) {
                pageControl.setStrokeColor(theme.getColor("modules.onboarding.paging_color"))
            }

            if (!theme.getBoolean("modules.onboarding.show_top_logo")) {
                topLogo.visibility = View.GONE
            }

            theme.themeButton(primaryButton, null)
            primaryButton.setOnClickListener { primaryButtonTapped() }
            secondaryButton.setOnClickListener { secondaryButtonTapped() }

            // create a viewmodel...
            val needsLocationPermission = needsLocationPermission()
            val needsStoragePermission = !StorageManager.hasPermission(it)
            // The view model is told which permissions are still missing. The page list, the page
            // count and the finished state all come from it.
            viewModel = OnboardingViewModel(needsLocationPermission, needsStoragePermission)

            // create a helper to manage the location permissions
            locationHelper = LocationHelper(it as BaseFragmentActivity, this)

            // fill in data
            pageControl.setNumberOfPages(viewModel.getTotalPagesCount())
            // Runs after the page count is set, so the first page's dot position falls within the
            // control's range.
            populatePage()

            // receive notifications asking us to move to next page
            LocalBroadcastManager.getInstance(it).registerReceiver(permissionReceiver, IntentFilter(BaseActivity.BROADCAST_PERMISSION_CHANGED))

            // Writes the distance-unit preference only when the theme defines default_metric: true
            // stores "kilometres" and false stores "miles". The key comes from Localiser, and
            // apply() saves in the background. This runs on every setup.
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            if (Theme.getInstance().has("modules.places.default_metric")) {
                editor.putString(Localiser.stringForIdentifier("pref_distance_units"), if (Theme.getInstance().getBoolean("modules.places.default_metric")) "kilometres" else "miles")
            }
            editor.apply()
        }
    }

    override fun onDestroyView() {
        // stop receiving broadcasts; each new view registers again
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(permissionReceiver) }
        super.onDestroyView()
    }

    /**
     * Returns false for every update. Here the helper only serves to trigger the location
     * permission request through connect().
     */
    override fun locationUpdated(location: Location?): Boolean {
        return false
    }

    override fun onLocationHelperConnected() {

    }

    override fun userDeniedAccessToLocation() {
    }

// Private methods

    private fun populatePage() {

        // With no current page, the views keep whatever they last showed.
        val page = viewModel.currentPage ?: return
        context?.let { context ->

            heading.text = page.title
            body.text =
                if (page.useAltBody && page.altBody != null) {
                    page.altBody
                } else {
                    // Turns each literal backslash-n pair in the body into the platform line
                    // separator, so "Hello\\nWorld" shows on two lines. altBody is used as it
                    // stands.
                    page.body.replace("\\n", System.getProperty("line.separator")!!)
                }

            page.iconName?.let {
                image.visibility = View.VISIBLE
                // getIdentifier returns 0 when no drawable has this name.
                val drawableId = context.resources.getIdentifier(page.iconName, "drawable", context.packageName)
                image.setImageResource(drawableId)

                if (theme.has("modules.onboarding.tint_icon_color")) {
                    image.setColorFilter(theme.getColor("modules.onboarding.tint_icon_color"), PorterDuff.Mode.SRC_IN)
                }
            } ?: run {
                image.visibility = View.GONE
            }

            primaryButton.text = page.button
            page.infoButton?.let {
                secondaryButton.visibility = View.VISIBLE
                secondaryButton.text = page.infoButton
            } ?: run {
                secondaryButton.visibility = View.GONE
            }

            // Progress pages show the dots and hide both logos. Other pages show the logo and show
            // the top logo only if the theme asks for it.
            if (viewModel.isProgressViewVisible()) {
                pageControl.visibility = if (theme.getBoolean("modules.onboarding.hide_paging")) View.INVISIBLE else View.VISIBLE
                placesTrailsLogo.visibility = View.GONE
                topLogo.visibility = View.GONE
                // The dots are zero-based but offset by one from the page index. For example,
                // currentPageIndex 3 highlights dot 2.
                pageControl.setCurrentPage(viewModel.currentPageIndex - 1)
            } else {
                pageControl.visibility = View.GONE
                placesTrailsLogo.visibility = View.VISIBLE

                if (theme.getBoolean("modules.onboarding.show_top_logo")) {
                    topLogo.visibility = View.VISIBLE
                } else {
                    topLogo.visibility = View.GONE
                }
            }
        }
    }

    private fun primaryButtonTapped() {
        val page = viewModel.currentPage ?: return

        // Page types other than these three ignore the primary button.
        when (page.type) {

            OnboardingPageType.Info -> moveToNextPage()

            OnboardingPageType.Location -> askForLocationPermission()

            OnboardingPageType.Storage -> askForStoragePermission()

            else -> {}
        }
    }

    private fun moveToNextPage() {
        // isFinished is checked before nextPage, so a tap on the last page ends onboarding instead
        // of advancing.
        if (viewModel.isFinished()) {
            onboardingFinished()
        }
        else {
            viewModel.nextPage()
            populatePage()
        }
    }

    private fun askForLocationPermission() {
        // The flag is set before connect() so that a broadcast sent during the request advances
        // the page.
        waitingForPermissionChanged = true
        locationHelper.connect()
    }

    private fun askForStoragePermission() {
        val activity = activity ?: return
        waitingForPermissionChanged = true
        // A false result is taken to mean no request is pending, so the flag is cleared and the
        // page advances at once without waiting for a broadcast.
        if (!StorageManager.requestPermissionIfNeeded(activity)) {
            waitingForPermissionChanged = false
            moveToNextPage()
        }
    }

    private fun secondaryButtonTapped() {
        val activity = activity ?: return
        // Opens the page's info URL in a FinestWebView. Pages without a URL do nothing.
        viewModel.currentPage?.infoURL?.let {
            FinestWebView.Builder(activity).show(it.toString())
        }
    }

    private fun needsLocationPermission(): Boolean {
        val context = context ?: return false
        // True when either the fine or the coarse location permission is missing.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    }

    private fun onboardingFinished() {
        // stop receiving broadcasts...
        val context = context ?: return
        LocalBroadcastManager.getInstance(context).unregisterReceiver(permissionReceiver)

        val intent: Intent
        // Both the theme flag and the default language are required to skip the download step.
        if (theme.getBoolean("modules.onboarding.content_download_optional") && Localiser.isDefaultLanguage()) {
            val preferencesBundleRegistry = PreferencesBundleRegistry(context)
            preferencesBundleRegistry.load()
            // Stores a fixed Date(3600000) as the registry's last-modified date and saves it, then
            // goes straight to MainActivity.
            preferencesBundleRegistry.updateLastModifiedDate(Date(3600000))
            preferencesBundleRegistry.save()

            intent = Intent(context, MainActivity::class.java)

        } else {
            if (theme.getBoolean("modules.partial_sync.enabled")) {
                intent = Intent(context, PartialSyncActivity::class.java)
                intent.putExtra("FIRST_TIME", true)
                // The onboarding page count is passed along to PartialSyncActivity.
                intent.putExtra("NUM_ONBOARDING_PAGES", viewModel.getTotalPagesCount())
            } else {
                intent = Intent(context, UpdaterActivity::class.java)
                intent.putExtra(UpdaterFragment.ARG_INITIAL_UPDATE, true)
            }
        }
        // CLEAR_TASK with NEW_TASK replaces the whole task, so Back cannot return to onboarding.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The flag is cleared before advancing, so a duplicate broadcast cannot skip a second
            // page.
            if (waitingForPermissionChanged) {
                waitingForPermissionChanged = false
                moveToNextPage()
            }
        }
    }
}
