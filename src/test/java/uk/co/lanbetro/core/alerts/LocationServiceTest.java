/*
 * Tests LocationService end to end against content installed from the stub CMS, using simulated
 * GPS fixes and stubbed beacon sightings. setUp installs the content, enables GPS and records the
 * local broadcasts for place found and trail updated, in the order they arrive. The tests cover
 * the foreground notification and its Stop action, one place alert a day with trail check-ins, a
 * beacon that completes a trail and unlocks a survey and a reward, and the place-found dialog
 * opening either the place or the trail map. startService and feedFix drive the service through
 * the main looper.
 */
package uk.co.lanbetro.core.alerts;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.estimote.coresdk.recognition.packets.Beacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.SurveyBundle;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.NBeacon;
import uk.co.lanbetro.core.modules.beacons.NBeaconManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.location.LocationTest.enableGps;
import static uk.co.lanbetro.core.location.LocationTest.fix;
import static uk.co.lanbetro.core.location.LocationTest.texts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class LocationServiceTest
{
    /**
     * The beacon UUID used both when registering beacon-1 and in the fed sighting, so the two
     * match.
     */
    static final UUID BEACON_UUID = UUID.fromString("6a1c3b8e-0d2f-4c59-9b7e-2f4d8a1e5c30");
    /**
     * Intent extra key for a page id, the same key CountdownTest reads.
     */
    static final String PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";
    /**
     * Notification ids under which the place alert and the trail check-in are looked up.
     */
    static final int PLACE_ALERT = 3000, CHECKIN = 3001;

    private Application app;
    private TestCms cms;
    private LocationManager lm;
    private NotificationManager nm;
    private ServiceController<LocationService> service;
    private ActivityController<MainActivity> controller;
    private final List<String> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // no beacon is in range until a test says so
        com.estimote.coresdk.service.BeaconManager.feedBeacons(Collections.<Beacon>emptyList());
        cms = TestCms.start(false);
        // Installing the content provides the places, trails, surveys and rewards the assertions
        // name.
        cms.installContent();
        lm = enableGps(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // One receiver listens for both actions, so the single unregisterReceiver in tearDown
        // removes it for both.
        for (String action : new String[]{LocationService.INTENT_PLACE_FOUND, TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown()
    {
        // These are null in tests that never created them, and the foreground test clears service
        // after destroying it itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cms.stop();
    }

    private void startService()
    {
        // The service is started with flags 0 and start id 1.
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix 11 s after the last, so the location request's interval lets it through. */
    private void feedFix(double lat, double lng)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(lm).simulateLocation(fix(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Intent target(Notification notification)
    {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void foregroundNotificationShowsAppAndStops() throws Exception
    {
        // The count taken before the service exists is compared at the end, to show that
        // destroying the service removes the receiver it added for this event.
        int receivers = TestCms.receivers(LocationService.TRAIL_STARTED_EVENT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity starts LocationService, and the service is then built from that
        // very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Watching your location to tell you when you are near a place.", text(notification));
        assertEquals("Show app", notification.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", notification.actions[1].title);
        // its channel lets it show, quietly
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(notification.getChannelId()).getImportance());

        // The Stop action's intent is delivered as a second start command, with start id 2, which
        // should make the service stop itself.
        service.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        assertEquals(receivers, TestCms.receivers(LocationService.TRAIL_STARTED_EVENT));
    }

    @Test
    public void fixInPlaceChecksInAndAlertsOnceADay()
    {
        // The trail is started before the service runs, so the first place fix counts as a
        // checkpoint.
        new TrailCompletionManager(app).startTrail("trail1");
        startService();

        feedFix(58.9825, -2.9575);
        assertEquals("You are near Old church", text(shadowOf(nm).getNotification(PLACE_ALERT)));
        assertEquals("Trail checkpoint 2 of 3", text(shadowOf(nm).getNotification(CHECKIN)));
        // The trail update is broadcast before the place-found event.
        assertEquals(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST(), broadcasts.get(0));
        assertEquals(LocationService.INTENT_PLACE_FOUND, broadcasts.get(1));

        nm.cancelAll();
        broadcasts.clear();
        // This fix is about 2 m from the last one, inside the same place, so it brings no alert,
        // no check-in and no broadcast.
        feedFix(58.98252, -2.9575);
        assertNull(shadowOf(nm).getNotification(PLACE_ALERT));
        assertNull(shadowOf(nm).getNotification(CHECKIN));
        assertTrue(broadcasts.isEmpty());

        // A different place alerts on the same day and records the next checkpoint.
        feedFix(58.984, -2.954);
        assertEquals("You are near Bird hide", text(shadowOf(nm).getNotification(PLACE_ALERT)));
        assertEquals("Trail checkpoint 3 of 3", text(shadowOf(nm).getNotification(CHECKIN)));
    }

    @Test
    public void beaconCompletesTrail()
    {
        NBeaconManager registry = new NBeaconManager(app);
        registry.startRegistration();
        registry.registerBeacon(new NBeacon("beacon-1", BEACON_UUID.toString(), 100, 1));
        // The registration has to be ended before the service starts, so the service sees
        // beacon-1.
        registry.endRegistration(true);
        new TrailCompletionManager(app).startTrail("trail1");
        startService();
        feedFix(58.9825, -2.9575);
        // These two fixes check in at Old church and Bird hide, leaving the beacon's place as the
        // last checkpoint.
        feedFix(58.984, -2.954);

        // The sighting uses the same UUID, major 100 and minor 1 as beacon-1.
        com.estimote.coresdk.service.BeaconManager.feedBeacons(Collections.singletonList(new Beacon(BEACON_UUID, 100, 1, -59, -65)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("You are near Visitor centre", text(shadowOf(nm).getNotification(PLACE_ALERT)));
        Notification completed = shadowOf(nm).getNotification(CHECKIN);
        assertEquals("You have completed the trail!", text(completed));
        // Tapping the completion notification opens a screen told to show the trail as completed.
        assertTrue(target(completed).getBooleanExtra("SHOW_TRAIL_COMPLETED_EXTRA", false));
        SurveyBundle survey = new SurveyBundleManager(app).surveys().get(0);
        // Completing the trail makes the first survey available and unlocks reward1.
        assertTrue(new SurveyBundleManager(app).isSurveyAvailable(app, survey));
        RewardBundle rewards = (RewardBundle) LanbeTroBundleManager.getBundle(app, "rewards", RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        assertTrue(rewards.isRewardAvailable("reward1"));
    }

    @Test
    public void placeFoundDialogOpensPlaceOrTrailMap()
    {
        // The activity is running, so the place alert also appears as a dialog in it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        startService();

        feedFix(58.9825, -2.9575);
        // With no trail started, the dialog's button opens the place page.
        assertEquals(PlaceActivity.class.getName(), viewFromDialog(activity, "You are near Old church").getComponent().getClassName());

        new TrailCompletionManager(app).startTrail("trail1");
        feedFix(58.984, -2.954);
        Intent map = viewFromDialog(activity, "You are near Bird hide");
        // Once trail1 has been started, the same kind of dialog opens the trail map at the place's
        // waypoint, 3.
        assertEquals(OnlineMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("trail1", map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
        assertEquals(3, map.getIntExtra("SHOW_WAYPOINT_EXTRA", -1));
    }

    private Intent viewFromDialog(MainActivity activity, String message)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        // Earlier starts are cleared, so the next started activity is the one the button opens.
        shadowOf(activity).clearNextStartedActivities();
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
