/*
 * Checks the map of all places: pin-only markers appear beside the place pins, and tapping one
 * opens a dialog titled with its text. Each of the two toolbar toggles hides one kind of pin, and
 * a second press restores the original set. Setup runs MagnusUpdaterActivity against the test
 * server's /magnus download and waits for its dialog before any test opens the map.
 */
package uk.co.lanbetro.core.mapping;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;

import static org.junit.Assert.*;
import static uk.co.lanbetro.core.mapping.MapUi.*;

/** Pin-only markers (the Magnus content's markers) on the map of all places, and the two visibility toggles. */
@RunWith(RobolectricTestRunner.class)
public class PinOnlyMapTest
{
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(false);
        // These theme keys choose the stmagnus updater type and point its download at the test
        // server, and the updater activity reads them when it starts.
        cms.setTheme("modules.updater.type", "stmagnus");
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        // Clears recorded alert dialogs before the updater runs, so earlier ones do not linger.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        TestCms.waitForDialog();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void pinOnlyMarkersShowTheirTextAndBothTogglesHideAndShow()
    {
        OnlineMapActivity screen = Robolectric.buildActivity(OnlineMapActivity.class).setup().get();
        idle();
        GoogleMap map = map(screen);
        Set<String> all = pins(map);
        String carPark = null;
        // Any snippet that starts with neither "place-" nor "trail" counts as the pin-only marker.
        // If several match, the last one in set iteration order wins.
        for (String id : all) {
            if (!id.startsWith("place-") && !id.startsWith("trail")) {
                carPark = id;
            }
        }
        // The message is the whole snippet set, so a failure shows which pins were there.
        assertNotNull(all.toString(), carPark);
        assertTrue(all.containsAll(java.util.Arrays.asList("place-visitor-centre", "place-old-church", "place-bird-hide")));

        map.clickMarker(pin(map, carPark));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Car park", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.dismiss();

        // The markers toggle must hide the pin-only marker but keep place pins, and a second press
        // must restore exactly the original set.
        menu(screen, R.id.action_toggle_markers);
        assertFalse(pins(map).contains(carPark));
        assertTrue(pins(map).contains("place-old-church"));
        menu(screen, R.id.action_toggle_markers);
        assertEquals(all, pins(map));

        // The places and waypoints toggle does the reverse: place pins go and the pin-only marker
        // stays.
        menu(screen, R.id.action_toggle_places_waypoints);
        assertFalse(pins(map).contains("place-old-church"));
        assertTrue(pins(map).contains(carPark));
        menu(screen, R.id.action_toggle_places_waypoints);
        assertEquals(all, pins(map));
    }
}
