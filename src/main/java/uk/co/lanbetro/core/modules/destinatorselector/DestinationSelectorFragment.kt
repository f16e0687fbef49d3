/*
 * Shows destinations as pins on a Google map, with a title strip, a web view and an action button
 * that all follow the current selection. setupContentLayout binds the views, creates the view
 * model and shows the unselected state before setupMap asks for the map. The map callback then
 * fills markerMap, which links each marker to its Destination. Tapping a marker selects its
 * destination and tapping open map clears the selection, and both go through destinationSelected.
 * The action button opens a single trail, a list of trails or the themed default link, depending
 * on the selection.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlin.collections.ArrayList

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.PageWebViewClient
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class DestinationSelectorFragment : BaseFragment() {
    private lateinit var mapView: SupportMapFragment
    private lateinit var selectedContentTitle: TextView
    private lateinit var webView: WebView
    private lateinit var actionButton: Button

    private lateinit var viewModel: DestinationSelectorViewModel

    /**
     * Filled by addDestinationToMap and read by markerTapped and zoomToShowAllDestinations. A
     * marker missing from this map looks up as null, which resets the screen to its unselected
     * state.
     */
    private val markerMap = mutableMapOf<Marker, Destination>()
    private var selectedDestination: Destination? = null

    private val theme = Theme.getInstance()

    /**
     * Only populateMap, zoomToShowAllDestinations and addDestinationToMap read this, and they run
     * from inside the getMapAsync callback after the assignment. Calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap // set once the map is ready
    private var markerBounds: LatLngBounds? = null

    /*
     * Layout callbacks
     */
    override fun getContentLayout(): Int = R.layout.activity_destination_selector

    /**
     * If there is no content view or no context, this returns early and leaves every lateinit
     * field unset, so later calls that touch them would throw.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        val ctx = context ?: return

        selectedContentTitle = contentView.findViewById(R.id.txtSelectedContentTitle)
        webView = contentView.findViewById(R.id.webView)
        actionButton = contentView.findViewById(R.id.btnActionButton)

        actionButton.setOnClickListener{ actionButtonTapped() }

        // The view model must exist before setupMap, because the map callback reads destinations
        // from it through populateMap.
        viewModel = DestinationSelectorViewModel(ctx)

        styleButton(actionButton, "general.ui_button_primary", 0, 0)
        // Runs after actionButton is bound, because destinationSelected writes to it; passing null
        // shows the themed header, default page and default button text.
        destinationSelected(null)

        val actionBarImage = theme.getDrawableResource(ctx, "modules.destinations.title_image")
        (activity as MainActivity).configureToolbarTitleImage(actionBarImage)

        setupMap(savedInstanceState)
    }

    /*
     * Action button
     */
    private fun actionButtonTapped() {
        val destination = selectedDestination
        if (destination != null) {
            // A destination with exactly one trail skips the list and opens that trail directly.
            // Any other count, including zero, goes to the trail cards screen.
            if (destination.trailIds.size == 1) {
                showTrailWithId(destination.trailIds[0])
                return
            }

            showTrailsList(destination.trailIds, destination.primaryTrailId)
        } else {
            // With nothing selected, the button opens the themed default link instead of a trail.
            val act = activity ?: return
            val path = theme.getString("modules.destinations.action_button_default_link")
            handleUrl(act, path, null)
        }
    }

    private fun showTrailWithId(trailId: String) {
        val intent = Intent(context, TrailInfoActivity::class.java)
        intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trailId)
        startActivity(intent)
    }

    private fun showTrailsList(trailIds: List<String>, primaryTrailId: String?) {
        val intent = Intent(context, TrailCardsActivity::class.java)
        // These extra keys match TrailCardsFragment.ARG_TRAIL_IDS and ARG_PRIMARY_TRAIL_ID.
        intent.putStringArrayListExtra("ARG_TRAIL_IDS", ArrayList(trailIds))

        if (primaryTrailId != null) {
            intent.putExtra("ARG_PRIMARY_TRAIL_ID", primaryTrailId)
        }
        startActivity(intent)
    }

    /*
     * Destination selected
     */
    @Suppress("DEPRECATION")
    private fun destinationSelected(destination: Destination?) {
        // Without a context this returns before storing the selection, so selectedDestination
        // keeps its old value.
        val ctx = context ?: return

        // Update the selection
        selectedDestination = destination

        // Select the appropriate text colour
        val pageBundleId: String
        val buttonText: String
        val buttonEnabled: Boolean

        if (destination != null) {
            selectedContentTitle.setTextColor(theme.getColor("modules.destinations.primary_text_color"))
            selectedContentTitle.text = destination.title
            selectedContentTitle.setBackgroundColor(destination.primaryColor)
            pageBundleId = destination.relatedPageBundle
            // A coming-soon destination still shows its page, but its button is disabled and drawn
            // at half alpha.
            if (destination.comingSoon) {
                buttonText = theme.getString("modules.destinations.action_button_coming_soon")
                buttonEnabled = false
            } else {
                buttonText = theme.getString("modules.destinations.action_button_destination")
                buttonEnabled = true
            }
        } else {
            selectedContentTitle.setTextColor(theme.getColor("modules.destinations.header_text_color"))
            selectedContentTitle.text = theme.getString("modules.destinations.header_default_text")
            selectedContentTitle.setBackgroundColor(theme.getColor("modules.destinations.header_background_color"))
            pageBundleId = theme.getString("modules.destinations.default_page_bundle")
            buttonText = theme.getString("modules.destinations.action_button_default")
            buttonEnabled = true
        }

        actionButton.text = buttonText
        actionButton.isEnabled = buttonEnabled
        actionButton.alpha = if (buttonEnabled) 1f else 0.5f

        // Load a page bundle
        var bundle = LanbeTroBundleManager.getBundle(ctx, pageBundleId, "PageBundles", "place", PageBundle::class.java)
        // The "place" bundle type is tried first, then "page". If neither gives a PageBundle, the
        // web view keeps whatever it showed before.
        val placeBundle = bundle as? PageBundle
        if (placeBundle != null) {
            loadPage(placeBundle)
            return
        }

        bundle = LanbeTroBundleManager.getBundle(ctx, pageBundleId, "PageBundles", "page", PageBundle::class.java)
        val otherBundle = bundle as? PageBundle
        if (otherBundle != null) {
            loadPage(otherBundle)
        }
    }

    /*
     * Web view
     */
    private fun loadPage(pageBundle: PageBundle) {
        val context = context ?: return
        // With no activity attached, nothing is loaded.
        val webViewClient = PageWebViewClient(context, activity ?: return)

        WebUtil.loadPageBundle(context, webView, webViewClient, WebChromeClient(), pageBundle)
    }

    /*
     * Map
     */
    private fun setupMap(savedInstanceState: Bundle?) {
        mapView = this.childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment

        // The map fragment's onCreate and onResume are called by hand here before the map is
        // requested.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()

        mapView.getMapAsync { googleMap ->
            map = googleMap
            // markerTapped returns false, so the map still runs its default marker handling, such
            // as the info window and camera move.
            map.setOnMarkerClickListener { marker -> markerTapped(marker) }
            map.setOnMapClickListener { mapTapped() }
            populateMap()
            zoomToShowAllDestinations()
        }
    }

    internal fun markerTapped(marker: Marker): Boolean {
        destinationSelected(markerMap[marker])
        return false
    }

    internal fun mapTapped() {
        destinationSelected(null)
    }

    internal fun populateMap() {
        for (dest in viewModel.getDestinations()) {
            addDestinationToMap(dest)
        }
    }

    private fun addDestinationToMap(dest: Destination) {
        // Each marker shows the destination's own pin drawable and becomes the key that links taps
        // back to that destination.
        val marker = map.addMarker(MarkerOptions().position(LatLng(dest.latitude, dest.longitude))
                .title(dest.title)
                .icon(BitmapDescriptorFactory.fromResource(dest.pinId))
        )

        markerMap[marker] = dest

    }

    internal fun zoomToShowAllDestinations() {
        // With fewer than two markers, no bounds are built and the camera stays where it is.
        if (markerMap.size < 2) {
            return
        }

        val builder = LatLngBounds.builder()

        markerMap.keys.forEach{
            builder.include(it.position)
        }

        val bounds = builder.build()
        // Padding comes from the first destination's pin image only.
        val padding = calculateLatLngBoundsPadding(viewModel.getDestinations()[0].pinId)

        val update = CameraUpdateFactory.newLatLngBounds (bounds, padding)
        map.moveCamera(update)
        // Besides framing every pin, this keeps the camera target inside the same bounds, so the
        // user cannot pan away from the destinations.
        map.setLatLngBoundsForCameraTarget(bounds)
    }

    private fun calculateLatLngBoundsPadding(drawableId: Int): Int {
        // Falls back to 20 pixels when no context is attached.
        val ctx = context ?: return 20
        val bmp = BitmapFactory.decodeResource(ctx.resources, drawableId)
        val scaleFactor= ctx.resources.displayMetrics.scaledDensity

        val pad = 3.0f
        // Each pin side is divided by scaledDensity and multiplied by 3, and the larger result
        // wins. For example, a 48x72 px pin at scaledDensity 2 gives max(72, 108) = 108 px of
        // padding.
        return Math.max(bmp.width / scaleFactor * pad, bmp.height / scaleFactor * pad).toInt()
    }
}
