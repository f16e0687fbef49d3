/*
 * Robolectric test of the settings screen reached from the drawer. It reads the place alerts
 * switch and the km/miles choice, changes them, sees them take effect on the location service and
 * on distance strings, and finds them shown again in a new main activity. Location permissions are
 * granted and a TestCms is started before each test, and the CMS is stopped after it.
 */
package uk.co.lanbetro.core.settings;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        // Both location permissions are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cms = TestCms.start(false);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void alertsAndDistanceUnitsAreShownChangedKeptAndTakeEffect() throws Exception
    {
        cms.installContent();
        ((BaseApplication) app).setUpdateCheckRun(true);
        // Set before the activity is built, so its startup sees the update check as already run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        Switch alerts = settings.getView().findViewById(R.id.swtAlertAtPlaces);
        // Alerts at places start switched on.
        assertTrue(alerts.isChecked());

        // Alerts off stops the location service, on starts it again
        shadowOf(app).clearStartedServices();
        // Started services were cleared first, so the next started service checked is the one this
        // switch causes.
        alerts.performClick();
        // A new LocationHelper reads the saved setting, which shows the change was stored and not
        // only shown on screen.
        assertFalse(new LocationHelper(app, null).isAlertAtPlacesOn());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        alerts.performClick();
        assertTrue(new LocationHelper(app, null).isAlertAtPlacesOn());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        alerts.performClick(); // and off again, to be kept

        // Distances follow the chosen unit
        PageBundle place = LanbeTroBundleManager.getBundle(app, "place-old-church", "PageBundles", "place", PageBundle.class);
        Location away = new Location("test");
        away.setLatitude(place.getLatitude() + 0.1);
        away.setLongitude(place.getLongitude());
        assertTrue(place.getDistanceString(app, away).endsWith(" km"));
        ((RadioButton) settings.getView().findViewById(R.id.rdbMiles)).performClick();
        // Picking miles changes the suffix of the same distance.
        assertTrue(place.getDistanceString(app, away).endsWith(" mi"));

        // Both choices are shown again on the next visit
        main.finish();
        // A new main activity, built after the old one is finished, must read both choices back
        // from storage.
        settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(((Switch) settings.getView().findViewById(R.id.swtAlertAtPlaces)).isChecked());
        assertTrue(((RadioButton) settings.getView().findViewById(R.id.rdbMiles)).isChecked());
    }

    private static SettingsFragment openSettings(MainActivity main)
    {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            // Only submenu items are searched, and every item titled Settings is performed,
            // because the loop has no early exit.
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals("Settings")) {
                    menu.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails if the content frame holds anything other than the settings fragment.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
