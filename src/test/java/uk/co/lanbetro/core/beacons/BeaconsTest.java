/*
 * Tests the beacon module against a TestCms whose content supplies the beacon configuration. The
 * static startBeaconManager brings up the shared BeaconManager singleton and waits until three
 * configured beacons are loaded. feed pushes one scan into the Estimote library's BeaconManager
 * class and then idles the main looper. One test follows a beacon from first sight to
 * notifications, the current place and the main screen's place, and then to leaving the place
 * after the timeout. The other checks that a range request is answered only while it is
 * registered.
 */
package uk.co.lanbetro.core.beacons;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.beacons.BeaconRangeRequest;
import uk.co.lanbetro.core.modules.places.PlaceActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class BeaconsTest
{
    /**
     * Public and static, like startBeaconManager and feed, so other test classes can call these
     * methods with the same beacons.
     */
    public static final UUID BEACON_UUID = UUID.fromString("6a1c3b8e-0d2f-4c59-9b7e-2f4d8a1e5c30");
    /**
     * The extra key under which notification intents carry the place id.
     */
    private static final String PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";

    private TestCms cms;
    /**
     * Only the first test sets it, and tearDown then runs that activity down to destroyed.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(false);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        cms.stop();
    }

    /** Starts BeaconManager as the application does, against the CMS stand-in, until its configuration is in. */
    public static void startBeaconManager() throws Exception
    {
        // An empty scan is fed first, so no beacon is in range when the manager starts.
        com.estimote.coresdk.service.BeaconManager.feedBeacons(Collections.<Beacon>emptyList());
        // A fresh configuration is set before setup, so the wait below passes only once the three
        // beacons from the CMS are loaded.
        BeaconManager.INSTANCE.setConfiguration(new uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration());
        BeaconManager.INSTANCE.setup(RuntimeEnvironment.getApplication());
        BeaconManager.INSTANCE.updateAndStart();
        TestCms.waitFor(() -> BeaconManager.INSTANCE.getConfiguration().getBeacons().size() == 3);
    }

    /** One scan with this beacon of the configuration in range; rssi -65 is about 2 m away (near), -50 immediate. */
    public static void feed(int minor, int rssi)
    {
        // The scan holds only this beacon, whose minor picks which configured beacon it is (major
        // is always 100). The looper is idled so the work posted for the scan runs before the
        // caller checks.
        com.estimote.coresdk.service.BeaconManager.feedBeacons(Collections.singletonList(new Beacon(BEACON_UUID, 100, minor, -59, rssi)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beaconInRangeNotifiesOnceAndBecomesCurrentPlace() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The theme flag is set before the screen is built, and with it on, textPOI shows the
        // beacon's place.
        cms.setTheme("menu.closest_place_use_beacons", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        startBeaconManager();
        shadowOf(Looper.getMainLooper()).idle();

        feed(1, -65);

        // A beacon in range gives two notifications, ids 2 and 3: a welcome that opens
        // PlaceActivity without the VIA_BEACON extra, and a near-place one that carries the place
        // id.
        Notification welcome = shadowOf(nm).getNotification(2);
        assertEquals("Welcome to the visitor centre", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent welcomeOpens = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(PlaceActivity.class.getName(), welcomeOpens.getComponent().getClassName());
        assertFalse(welcomeOpens.hasExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON"));
        Notification place = shadowOf(nm).getNotification(3);
        assertEquals("You are near Visitor centre", place.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("place-visitor-centre", shadowOf(place.contentIntent).getSavedIntent().getStringExtra(PAGE_ID));
        assertEquals("place-visitor-centre", BeaconManager.INSTANCE.getCurrentPlaceId());
        assertEquals("Visitor centre", ((TextView) activity.findViewById(R.id.textPOI)).getText().toString());
        // the screen's own beacon finder, started by the beacons-ready broadcast
        assertEquals("place-visitor-centre", activity.getClosestBeaconPlace().getBundleId());

        // After the notifications are cleared, the same beacon must not notify again.
        nm.cancelAll();
        feed(1, -65);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // seen again 2 s on, then a beacon of no place: the place is left, and listeners hear of it
        cms.setTheme("modules.beacons.place_timeout", 3);
        Thread.sleep(2000);
        feed(1, -65);
        Thread.sleep(2000);
        List<Intent> changes = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                changes.add(intent);
            }
        };
        // Registered only around the scan that leaves the place, so the count covers that scan
        // alone.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_CURRENT_PLACE_CHANGED()));
        feed(2, -65);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        assertNull(BeaconManager.INSTANCE.getCurrentPlaceId());
        assertEquals(1, changes.size());
        // the screen's place, last seen 2 s ago, is still fresh (3 s) when it starts again
        controller.pause();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("place-visitor-centre", again.getClosestBeaconPlace().getBundleId());
        controller.resume();
    }

    @Test
    public void rangeRequestIsAnswered() throws Exception
    {
        startBeaconManager();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Beacon> answered = new ArrayList<>();
        // Null major and minor let the region match any beacon with this UUID.
        BeaconRegion region = new BeaconRegion("monitor_" + BEACON_UUID, BEACON_UUID, null, null);
        // The callback collects the beacons it receives and returns Unit, as the Kotlin function
        // type requires.
        BeaconRangeRequest request = new BeaconRangeRequest(region, new Date(), false, (beacons, inRegion) -> {
            answered.addAll(beacons);
            return Unit.INSTANCE;
        });
        BeaconManager.INSTANCE.addRangeRequest(request);

        feed(2, -65);
        // The first beacon answered must be the one with minor 2.
        assertEquals(2, answered.get(0).getMinor());

        // Once removed, the request gets nothing from later scans.
        BeaconManager.INSTANCE.removeRangeRequest(request);
        answered.clear();
        feed(2, -65);
        assertTrue(answered.isEmpty());
    }
}
