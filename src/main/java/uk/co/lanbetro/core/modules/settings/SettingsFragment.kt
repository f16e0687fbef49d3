/*
 * Binds two controls to the default shared preferences: a switch for alerts at places and a radio
 * group for distance units. Each control is set from the stored value when the layout is set up,
 * then writes straight back on every change, so there is no separate save step. Turning the switch
 * also starts or stops LocationService at once.
 */
package uk.co.lanbetro.core.modules.settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

/**
 * The user's settings, kept in the default shared preferences: alerts at places (read by
 * LocationHelper.isAlertAtPlacesOn) and the units distances are shown in.
 */
class SettingsFragment : BaseFragment() {

    override fun getContentLayout(): Int {
        return R.layout.misc_settings
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without a context or content view nothing is bound, and the controls keep their layout
        // defaults.
        val ctx = context ?: return
        contentView ?: return
        val theme = Theme.getInstance()
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        theme.applyColorToView("general.ui_screen_background_color", contentView)

        // Same key and default as LocationHelper.isAlertAtPlacesOn
        val alertKey = getString(R.string.pref_check_alert_at_places)
        val alertSwitch = contentView.findViewById<Switch>(R.id.swtAlertAtPlaces)
        theme.applyToTextView(alertSwitch, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        // A missing value reads as true, so alerts stay on until the user turns them off.
        alertSwitch.isChecked = preferences.getBoolean(alertKey, true)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads of the key see the new value straight away.
        alertSwitch.setOnCheckedChangeListener { _, isChecked ->
            preferences.edit().putBoolean(alertKey, isChecked).apply()

            // As BaseActivity does: the service runs for location alerts or beacons, and stops
            // when alerts at places are off
            val activity = activity ?: return@setOnCheckedChangeListener
            val locationService = Intent(activity, LocationService::class.java)
            // Off always stops the service. On starts it only when a location feature is enabled
            // in the theme, and otherwise leaves the service as it is.
            if (!isChecked) {
                activity.stopService(locationService)
            } else if (theme.getBoolean("modules.location_alerts.enabled") || theme.getBoolean("modules.beacons.enabled")) {
                activity.startService(locationService)
            }
        }

        theme.applyToTextView(contentView.findViewById<TextView>(R.id.txtDistanceUnits), "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        theme.applyToTextView(contentView.findViewById<TextView>(R.id.rdbKilometres), "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")
        theme.applyToTextView(contentView.findViewById<TextView>(R.id.rdbMiles), "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        // The key is localised, as PageBundle and WaypointCalculator read it
        val unitsKey = Localiser.stringForIdentifier("pref_distance_units")
        val unitsGroup = contentView.findViewById<RadioGroup>(R.id.rdgDistanceUnits)
        // Any stored value other than exactly "miles", including no value at all, selects
        // kilometres.
        unitsGroup.check(if (preferences.getString(unitsKey, "kilometres") == "miles") R.id.rdbMiles else R.id.rdbKilometres)
        // Every checked id other than the miles button is stored as "kilometres", so this listener
        // writes only those two strings.
        unitsGroup.setOnCheckedChangeListener { _, checkedId ->
            preferences.edit().putString(unitsKey, if (checkedId == R.id.rdbMiles) "miles" else "kilometres").apply()
        }
    }
}
