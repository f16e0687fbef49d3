package uk.co.lanbetro.core.mapping;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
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

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.RouteDescriptionActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.mapping.MapUi.*;

/** The map of one trail: track, numbered waypoints, the waypoint dialog, manual check-in to completion, route description. */
@RunWith(RobolectricTestRunner.class)
public class TrailMapTest
{
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        // Cleared so a location left in this static field does not change distances or check-in
        // buttons here.
        BaseApplication.mLastKnownLocation = null;
        cms = TestCms.start(false);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    private OnlineMapActivity openTrailFromInfo()
    {
        Intent intent = new Intent(ctx, TrailInfoActivity.class).putExtra("EXTRA_TRAIL_BUNDLE_ID", "trail1");
        TrailInfoActivity info = Robolectric.buildActivity(TrailInfoActivity.class, intent).setup().get();
        idle();
        info.findViewById(R.id.btn_start_trail).performClick();
        idle();
        OnlineMapActivity map = Robolectric.buildActivity(OnlineMapActivity.class, started(info)).setup().get();
        idle();
        return map;
    }

    /** Taps the waypoint at the index and returns its dialog. */
    private static Dialog tapWaypoint(GoogleMap map, int index)
    {
        // Reset first so getLatestDialog returns the dialog this tap opened. clickMarker must also
        // report the click as handled.
        ShadowDialog.reset();
        assertTrue(map.clickMarker(markers(map, WAYPOINTS).get(index)));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String iconOf(Marker marker)
    {
        // Compares icons by the shadow bitmap's description, which Robolectric builds from how the
        // bitmap was created.
        return shadowOf(marker.getIcon().getBitmap()).getDescription();
    }

    @Test
    public void startFromTrailInfoShowsTrackAndNumberedWaypoints()
    {
        List<AnalyticsEvent> events = new ArrayList<>();
        // Collects every analytics event so the last one can be checked once the map is open.
        AnalyticsManager.INSTANCE.addService(events::add);
        // Set by the receiver when LocationService broadcasts TRAIL_STARTED_EVENT. Local
        // broadcasts are delivered through the main looper, which the idle calls run.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                told[0] = true;
            }
        }, new IntentFilter(LocationService.TRAIL_STARTED_EVENT));

        OnlineMapActivity screen = openTrailFromInfo();
        assertEquals("trail1", new TrailCompletionManager(ctx).activeTrail());
        assertTrue(told[0]);

        GoogleMap map = map(screen);
        assertEquals("Trail: Harbour trail", screen.getTitle().toString());
        // The first point of the first polyline is where the trail track starts.
        assertEquals(new LatLng(58.981, -2.96), map.getPolylines().get(0).getPoints().get(0));
        List<Marker> waypoints = markers(map, WAYPOINTS);
        assertEquals(4, waypoints.size());
        assertEquals(new LatLng(58.9832, -2.956), waypoints.get(2).getPosition());
        // Every place is linked to a waypoint, so none has its own pin
        assertTrue(pins(map).isEmpty());
        // A trail map shows the route description item and hides the filter item.
        assertTrue(menuItem(screen, R.id.action_route_description).isVisible());
        assertFalse(menuItem(screen, R.id.action_filter).isVisible());

        // TrailViewed must be the last event logged, with the trail id as its label.
        AnalyticsEvent viewed = events.get(events.size() - 1);
        assertEquals("TrailViewed", viewed.getName());
        assertEquals("trail1", viewed.getLabel());
    }

    @Test
    public void waypointDialogShowsTextDistanceAndLinkedPlace()
    {
        // The fix is set before the map opens; the dialog's distance line, 233 metres here, comes
        // from it.
        at(58.9811, -2.9601);
        OnlineMapActivity screen = openTrailFromInfo();
        GoogleMap map = map(screen);

        Dialog dialog = tapWaypoint(map, 1);
        // Waypoint text reaches the dialog as HTML loaded into a WebView, so the assertions read
        // the last data loaded.
        String html = shadowOf((WebView) dialog.findViewById(R.id.webview_details)).getLastLoadData().data;
        assertTrue(html, html.contains("<b>Old church</b>"));
        assertTrue(html, html.contains("It is approximately 233 metres to this waypoint"));
        assertTrue(html, html.contains("Turn right at the gate"));
        // Far from the old church: no check-in
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_checkin_place).getVisibility());
        // Show place starts PlaceActivity with the linked place's id in the page id extra.
        dialog.findViewById(R.id.btn_show_place).performClick();
        Intent place = started(screen);
        assertEquals(PlaceActivity.class.getName(), screen(place));
        assertEquals("place-old-church", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        // The test expects waypoint 2 to have no linked place, so neither place button shows.
        dialog = tapWaypoint(map, 2);
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_show_place).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_checkin_place).getVisibility());

        // Near a place of a trail that is not the active one: no check-in either
        new TrailCompletionManager(ctx).stopTrail();
        dialog = tapWaypoint(map, 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_show_place).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_checkin_place).getVisibility());
    }

    @Test
    public void checkInsAtEveryPlaceCompleteTheTrailWithItsReward()
    {
        OnlineMapActivity screen = openTrailFromInfo();
        GoogleMap map = map(screen);
        List<Marker> waypoints = markers(map, WAYPOINTS);
        // The icon of a waypoint with no check-in yet, saved to compare against after check-ins.
        String open = iconOf(waypoints.get(0));

        // Checks in at waypoints 0, 1 and 3 and skips 2, which has no place. These three check-ins
        // are enough to complete the trail.
        for (int index : new int[]{0, 1, 3}) {
            LatLng at = waypoints.get(index).getPosition();
            // Moves the GPS fix onto the waypoint so its dialog offers check-in.
            at(at.latitude, at.longitude);
            Dialog dialog = tapWaypoint(map, index);
            dialog.findViewById(R.id.btn_checkin_place).performClick();
            idle();
            // Checking in closes the waypoint dialog.
            assertFalse(dialog.isShowing());
            // After the first check-in only: the confirmation names the place, waypoint 0's icon
            // changes, and waypoint 1 keeps the unvisited icon.
            if (index == 0) {
                assertEquals(String.format(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInBody"), "Visitor centre"),
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
                assertNotEquals(open, iconOf(waypoints.get(0)));
                assertEquals(open, iconOf(waypoints.get(1)));
            }
        }

        // After the last check-in, the latest dialog is the trail-complete one.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Localiser.INSTANCE.stringForIdentifier("TrailRewardUnlocked"), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // Completion clears the active trail, marks trail1 completed, unlocks reward1 but not
        // reward2, and makes survey1 available.
        assertNull(new TrailCompletionManager(ctx).activeTrail());
        assertTrue(new TrailCompletionManager(ctx).isTrailCompleted("trail1"));
        RewardBundle rewards = LanbeTroBundleManager.getBundle(ctx, "rewards", RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        assertTrue(rewards.isRewardAvailable("reward1"));
        assertFalse(rewards.isRewardAvailable("reward2"));
        SurveyBundleManager surveys = new SurveyBundleManager(ctx);
        assertTrue(surveys.isSurveyAvailable(ctx, surveys.survey("survey1")));

        // The neutral button shares the trail: a chooser that wraps a text intent holding the
        // trail name and the server's /share link.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent share = started(screen);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("I have completed the Harbour trail trail! " + cms.server.getBaseUrl() + "/share",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The positive button goes on to RewardsActivity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(RewardsActivity.class.getName(), screen(started(screen)));
    }

    @Test
    public void trailLinkOpensTheMapAndItsRouteDescription() throws Exception
    {
        // With the info screen turned off, the trail link goes straight to the map.
        cms.setTheme("modules.trails.show_info_screen", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(IntentBuilderKt.handleUrl(main, "wt://trail/trail1", null));
        Intent next = started(main);
        assertEquals(OnlineMapActivity.class.getName(), screen(next));
        OnlineMapActivity screen = Robolectric.buildActivity(OnlineMapActivity.class, next).setup().get();
        idle();
        assertEquals(4, markers(map(screen), WAYPOINTS).size());

        // The route description item opens RouteDescriptionActivity, titled with the trail name,
        // and its text is loaded into a WebView.
        menu(screen, R.id.action_route_description);
        next = started(screen);
        assertEquals(RouteDescriptionActivity.class.getName(), screen(next));
        RouteDescriptionActivity description = Robolectric.buildActivity(RouteDescriptionActivity.class, next).setup().get();
        idle();
        assertEquals("Harbour trail", description.getTitle().toString());
        assertEquals("Easy, level path", shadowOf((WebView) description.findViewById(R.id.route_description)).getLastLoadData().data);
    }
}
