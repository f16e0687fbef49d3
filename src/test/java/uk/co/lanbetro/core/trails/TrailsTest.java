/*
 * Robolectric tests that reach a trail's info screen from the trail cards, the plain trail list
 * and the destination map, and then exercise its start button. Each test starts a TestCms server
 * and installs its content before any screen is built, and stops the server afterwards. The
 * statically imported helpers open the main activity, switch drawer entries, tap rows and return
 * the next started intent. assertOpensInfo then checks that this intent names the info screen for
 * trail1. The start test also counts local broadcasts and reads the active trail back from
 * TrailCompletionManager.
 */
package uk.co.lanbetro.core.trails;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.mapping.MapUi.*;

/** The ways to a trail's info screen (cards, list, destinations) and its start button. */
@RunWith(RobolectricTestRunner.class)
public class TrailsTest
{
    /**
     * The Robolectric application, used for preference reads, the local broadcast registration and
     * the intent built in the start test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        // A new server is started for each test and stopped in tearDown, so theme changes made
        // with setTheme apply only within the test that makes them.
        cms = TestCms.start(false);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    /**
     * Shared check for every route that should land on the info screen. The started intent must
     * name TrailInfoActivity and carry trail1 under the same extra key that the start test uses to
     * build its own intent.
     */
    private static void assertOpensInfo(Intent intent)
    {
        assertEquals(TrailInfoActivity.class.getName(), screen(intent));
        assertEquals("trail1", intent.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));
    }

    @Test
    public void trailCardsAndTrailsListOpenTheTrailInfo() throws Exception
    {
        // Under the default theme the Trails drawer entry shows the cards fragment.
        MainActivity main = main();
        Fragment cards = drawer(main, "Trails");
        assertTrue(cards instanceof TrailCardsFragment);
        RecyclerView list = main.findViewById(R.id.rcvTrailsList);
        // The first card's title and detail come from trail1 in the installed content, with
        // distance and duration joined by a middle dot.
        assertEquals("Harbour trail", ((TextView) row(list, 0).findViewById(R.id.trails_row_title)).getText().toString());
        assertEquals("1.5 km · 45 minutes", ((TextView) row(list, 0).findViewById(R.id.trails_row_detail)).getText().toString());
        tapRow(list, 0);
        assertOpensInfo(started(main));

        // Turning the cards flag off makes the same drawer entry show the plain list. main() is
        // called again so the new activity is built under the changed theme.
        cms.setTheme("modules.trails.use_cards", false);
        main = main();
        assertTrue(drawer(main, "Trails") instanceof TrailsListFragment);
        // The plain list uses a different RecyclerView id (trails_list) from the cards
        // (rcvTrailsList).
        tapRow(main.findViewById(R.id.trails_list), 0);
        assertOpensInfo(started(main));
    }

    @Test
    public void destinationSelectorLeadsToTheTrailsOfEachDestination()
    {
        MainActivity main = main();
        Fragment selector = drawer(main, "Destinations");
        GoogleMap map = map(selector, R.id.mapView);
        TextView header = main.findViewById(R.id.txtSelectedContentTitle);
        Button action = main.findViewById(R.id.btnActionButton);
        assertEquals("Choose a destination", header.getText().toString());
        // The later steps pick markers by index: 0 is Stromness, 1 is Kirkwall, and 2 is the
        // destination whose button reads "Coming soon".
        assertEquals(3, map.getMarkers().size());

        // the page's mail link opens as a new task, since its client starts it from the application
        WebView page = main.findViewById(R.id.webView);
        // The client is read from the WebView's shadow, so a link can be passed straight to
        // shouldOverrideUrlLoading without loading a page.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, "mailto:info@example.org?cc=office@example.org");
        Intent mail = started(main);
        // The mail intent must have FLAG_ACTIVITY_NEW_TASK set, and the link's cc address must
        // arrive as a one-element EXTRA_CC array.
        assertNotEquals(0, mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertArrayEquals(new String[]{"office@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // with no mail app, the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric fails a start that no activity resolves. The client
        // must still return true and let no exception escape. The finally block turns checking off
        // again so later starts in this test behave as before.
        try {
            assertTrue(client.shouldOverrideUrlLoading(page, "mailto:info@example.org"));
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }

        Marker kirkwall = map.getMarkers().get(1);
        assertEquals("Kirkwall", kirkwall.getTitle());
        // Selecting a marker updates the header through posted work, so idle() runs before the
        // header is read.
        map.clickMarker(kirkwall);
        idle();
        assertEquals("Kirkwall", header.getText().toString());
        // Kirkwall leads to trail1, so the action button opens its info screen directly.
        action.performClick();
        assertOpensInfo(started(main));

        // Stromness names no trails: its cards show every trail
        map.clickMarker(map.getMarkers().get(0));
        // The idle lets the Stromness selection settle before the button is pressed.
        idle();
        action.performClick();
        Intent next = started(main);
        // This time a cards screen opens instead of one trail's info screen.
        assertEquals(TrailCardsActivity.class.getName(), screen(next));
        // The started intent is replayed into a real TrailCardsActivity, so its list can be tapped
        // like the drawer's cards.
        TrailCardsActivity cards = Robolectric.buildActivity(TrailCardsActivity.class, next).setup().get();
        idle();
        tapRow(cards.findViewById(R.id.rcvTrailsList), 0);
        assertOpensInfo(started(cards));

        map.clickMarker(map.getMarkers().get(2));
        idle();
        // The third destination disables the button and relabels it "Coming soon".
        assertEquals("Coming soon", action.getText().toString());
        assertFalse(action.isEnabled());

        // A tap on the map away from any marker clears the selection. The header returns to the
        // prompt and the button is enabled again.
        map.clickMap(new LatLng(58.9, -3.0));
        idle();
        assertEquals("Choose a destination", header.getText().toString());
        assertTrue(action.isEnabled());

        // only Destinations shows its title image in place of the title
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // On Destinations the toolbar shows a logo and DISPLAY_SHOW_TITLE is cleared. Switching to
        // Trails removes the logo and sets the title flag again.
        assertNotNull(toolbar.getLogo());
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        drawer(main, "Trails");
        assertNull(toolbar.getLogo());
        assertNotEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void startMakesTheTrailActiveTellsTheLocationServiceAndOpensItsMap()
    {
        // Turning the alerts preference off first is what makes Start ask before starting, which
        // the dialog step below depends on.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.pref_check_alert_at_places), false).apply();
        // A one-element array lets the anonymous receiver count TRAIL_STARTED_EVENT broadcasts,
        // because a lambda or inner class can only change a captured variable through an object.
        int[] told = new int[1];
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                told[0]++;
            }
        }, new IntentFilter(LocationService.TRAIL_STARTED_EVENT));
        Intent intent = new Intent(ctx, TrailInfoActivity.class).putExtra("EXTRA_TRAIL_BUNDLE_ID", "trail1");
        // The info activity is built straight from an intent for trail1 rather than reached
        // through a list.
        TrailInfoActivity info = Robolectric.buildActivity(TrailInfoActivity.class, intent).setup().get();
        idle();
        assertEquals("Harbour trail", ((TextView) info.findViewById(R.id.txt_trail_title)).getText().toString());
        Button start = info.findViewById(R.id.btn_start_trail);
        assertEquals("Start trail", start.getText().toString());

        // Alerts are off: the user is asked first, and "Enable" turns them on
        start.performClick();
        // Start shows a dialog, and its positive button is the "Enable" choice.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Passing false as the default to getBoolean means the check fails if the key was never
        // written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.pref_check_alert_at_places), false));
        // Starting the trail launches LocationService, stores trail1 as active and sends exactly
        // one broadcast. It then opens the map, limited to this trail's route.
        assertEquals(LocationService.class.getName(), shadowOf(info).getNextStartedService().getComponent().getClassName());
        assertEquals("trail1", new TrailCompletionManager(ctx).activeTrail());
        assertEquals(1, told[0]);
        Intent map = started(info);
        assertEquals(OnlineMapActivity.class.getName(), screen(map));
        assertEquals("trail1", map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
        assertTrue(map.getBooleanExtra("SHOW_ONLY_ROUTE_EXTRA", false));

        // Back on the info screen the trail is continued, not started again
        info = Robolectric.buildActivity(TrailInfoActivity.class, intent).setup().get();
        // The rebuilt activity reads the stored active trail, so the button label changes to
        // "Continue trail".
        start = info.findViewById(R.id.btn_start_trail);
        assertEquals("Continue trail", start.getText().toString());
        start.performClick();
        idle();
        // The count stays at 1: continuing opens the map again without a second start broadcast.
        assertEquals(1, told[0]);
        assertEquals(OnlineMapActivity.class.getName(), screen(started(info)));
    }
}
