/*
 * Shows the introduction screen for one trail: a banner, an optional badge tinted to the header
 * colour, the title, distance, time, an HTML description and a start/continue button, all styled
 * from Theme keys. setupContentLayout loads the TrailBundle from the fragment arguments before
 * anything else, and every later method reads it. onResume sets the button label from whether this
 * trail is the active one in TrailCompletionManager. A tap on the button reaches showTrail, either
 * directly or through a dialog that can first switch on alert-at-places. showTrail makes the trail
 * active if it is not already, then opens the map for this route only.
 */
package uk.co.lanbetro.core.modules.trails

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.text.Html
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.CustomTypefaceSpan
import uk.co.lanbetro.core.theme.Theme

class TrailInfoFragment : BaseFragment() {

    companion object {
        /**
         * Key for the trail bundle id in the fragment arguments. retrieveTrailBundle reads it.
         */
        val EXTRA_TRAIL_BUNDLE_ID = "EXTRA_TRAIL_BUNDLE_ID"
    }

    /**
     * Only retrieveTrailBundle assigns this. If the arguments are null it stays unset, and any
     * later read throws because it is lateinit.
     */
    lateinit var trailBundle : TrailBundle

    private val theme = Theme.getInstance()

    /**
     * Kept as a field so onResume can relabel the button that setupContentLayout found.
     */
    private lateinit var startTrailButton : Button

    override fun getContentLayout(): Int {
        return R.layout.activity_trail_intro
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        // This must run first: the views below and the button colour key (through
        // getRelatedSectionId) all read trailBundle.
        retrieveTrailBundle()

        activity!!.setTitle(theme.getString("modules.trails.info_title"))

        // If contentView is null or the banner view is missing, this throws. That is what lets the
        // later lines use contentView without a null check.
        val imgTrailBanner : ImageView? = contentView?.findViewById(R.id.img_trail_banner)
                ?: throw TypeCastException("null cannot be cast to non-null type android.widget.ImageView")

        // Only the first image path is shown. With no paths the banner is hidden instead of being
        // left empty.
        val banners = trailBundle.imagePaths
        if (banners.isNotEmpty()) {
            imgTrailBanner?.setImageBitmap(
                    BitmapFactory.decodeFile(banners.first().absolutePath))
        } else {
            imgTrailBanner?.visibility = View.GONE
        }

        val header = contentView.findViewById<LinearLayout>(R.id.llt_header)
        header?.setBackgroundColor(getColor("modules.trails.info_header_background_color"))

        // When the badge is shown, the mask is tinted with SRC_IN to the header background colour
        // so it blends with the header. Hiding the badge hides the whole lytBadge container.
        if (!theme.getBoolean("modules.trails.info_header_hide_badge")) {

            // Set the mask colour to the specified colour.
            val imgTrailMask : ImageView = contentView.findViewById(R.id.imgMask)

            contentView.findViewById<ImageView>(R.id.img_trail_badge)
                    .setImageBitmap(BitmapFactory.decodeFile(trailBundle.badgePath.absolutePath))

            imgTrailMask.setColorFilter(getColor("modules.trails.info_header_background_color"), android.graphics.PorterDuff.Mode.SRC_IN)

        } else {
            val lytBadge = contentView.findViewById<View>(R.id.lytBadge)
            lytBadge.visibility = View.GONE
        }

        val txtTrailTitle : TextView = contentView.findViewById(R.id.txt_trail_title)
        txtTrailTitle.text = trailBundle.title
        theme.setFont("modules.trails.info_header_font", txtTrailTitle)
        txtTrailTitle.setTextColor(theme.getColor("modules.trails.info_header_text_color"))


        val txtDistance : TextView = contentView.findViewById(R.id.txt_distance)
        // Distance and time are optional, and null or empty hides the view. The subheader font is
        // applied only when the theme defines it; otherwise the layout font stays.
        if (trailBundle.distance.isNullOrEmpty()) {
            txtDistance.visibility = View.GONE
        } else {
            txtDistance.text = trailBundle.distance
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtDistance)
            }
        }

        val txtTime : TextView = contentView.findViewById(R.id.txt_time)
        if (trailBundle.timeTaken.isNullOrEmpty()) {
            txtTime.visibility = View.GONE
        } else {
            txtTime.text = trailBundle.timeTaken
            if (theme.has("modules.trails.info_subheader_font")) {
                theme.setFont("modules.trails.info_subheader_font", txtTime)
            }
        }

        val txtDetails : TextView = contentView.findViewById(R.id.txt_details)
        // On API 24 and later, the typeface and absolute-size spans cover the whole text (0 to
        // length), but only if the theme has a detail font. Older versions use the deprecated
        // fromHtml and get no theme font.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            val string = Html.fromHtml(trailBundle.description, Html.FROM_HTML_MODE_LEGACY)
            val spannable = SpannableString(string)

            if (theme.has("modules.trails.info_detail_font")) {
                spannable.setSpan(CustomTypefaceSpan(theme.getTypeface(context, "modules.trails.info_detail_font")),
                        0, spannable.length, 0)
                spannable.setSpan(AbsoluteSizeSpan(theme.getFontSizeDp(context, "modules.trails.info_detail_font")),
                        0, spannable.length, 0)
            }
            txtDetails.text = spannable
        }
        else {
            @Suppress("DEPRECATION")
            txtDetails.text = Html.fromHtml(trailBundle.description)
        }

        startTrailButton = contentView.findViewById(R.id.btn_start_trail) as Button

        val primaryColorKey = theme.getColorKey(this.getRelatedSectionId(), "modules.trails.info_action", true)

        // With info_action_no_images set, 0 is passed for both drawables. Otherwise the start and
        // disclosure icons are used.
        if (theme.getBoolean("modules.trails.info_action_no_images")) {
            styleButton(startTrailButton, primaryColorKey, 0, 0)
        }
        else {
            styleButton(startTrailButton, primaryColorKey, R.drawable.button_start_trail, R.drawable.button_disclosure)
        }

        // If alert-at-places is already on, the trail opens at once. Otherwise the user is asked
        // first.
        startTrailButton.setOnClickListener {
            if (isAlertAtPlacesOn()) {
                showTrail()
            } else {
                askUserToTurnOnAlertAtPlaces()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        val context = context!!
        // The label is "continue" only when the active trail id equals this bundleId. Any other
        // id, including none, gives "start". Because this runs on every resume, the label is
        // refreshed after returning from the map.
        val activeTrailId = TrailCompletionManager(context).activeTrail()

        val buttonLabelId =
        if (activeTrailId == trailBundle.bundleId) {
            "modules.trails.info_action_continue_text"
        } else {
            "modules.trails.info_action_start_text"
        }

        startTrailButton.text = theme.getString(buttonLabelId)
    }

    override fun getRelatedSectionId(): String? {
        return trailBundle.section
    }

    fun retrieveTrailBundle() {

        val arguments = this.arguments

        if (arguments != null) {
            val trailBundleId = arguments.getString(EXTRA_TRAIL_BUNDLE_ID)
            // Looks up the id in the "Trails" bundles. The unchecked cast throws if the result is
            // null or not a TrailBundle.
            trailBundle = LanbeTroBundleManager.getBundle(context, trailBundleId, "Trails", null,
                    TrailBundle::class.java) as TrailBundle
        }
    }

    fun isAlertAtPlacesOn() : Boolean {
        return LocationHelper(context, null).isAlertAtPlacesOn()
    }

    fun askUserToTurnOnAlertAtPlaces() {
        // Both buttons end in showTrail: "No" opens the trail without alerts, and "Enable" goes
        // through enableAlertAtPlaces first.
        AlertDialog.Builder(context)
                .setMessage(Localiser.stringForIdentifier("TrailInfoEnableAlerting"))
                .setNegativeButton("No", { dialogInterface, i ->
                    showTrail()
                })
                .setPositiveButton("Enable", { dialogInterface, i ->
                    enableAlertAtPlaces()
                }).show()
    }

    fun enableAlertAtPlaces() {

        // With no attached activity nothing happens, not even showTrail.
        val activity = activity ?: return

        // Saves the alert preference as true and starts LocationService before the trail opens.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit()
                .putBoolean(getString(R.string.pref_check_alert_at_places), true).apply()

        activity.startService(Intent(activity, LocationService::class.java))

        showTrail()
    }

    fun showTrail() {

        val context = context ?: return
        val completionManager = TrailCompletionManager(context)

        // If this trail is already active, startTrail and the TRAIL_STARTED_EVENT broadcast are
        // skipped. They run only when the active trail changes.
        if (trailBundle.bundleId  == completionManager.activeTrail()) {
            // No change
        } else {
            completionManager.startTrail(trailBundle.bundleId)
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(LocationService.TRAIL_STARTED_EVENT))
        }

        // The map gets this trail's id and a flag limiting it to this route.
        val intent = Intent(context, OnlineMapActivity::class.java)
        intent.putExtra("ROUTE_BUNDLE_ID_EXTRA", trailBundle.bundleId)
        intent.putExtra("SHOW_ONLY_ROUTE_EXTRA", true)
        startActivity(intent)
    }
}
