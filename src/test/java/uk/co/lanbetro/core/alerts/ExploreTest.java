package uk.co.lanbetro.core.alerts;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.estimote.coresdk.recognition.packets.Beacon;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.*;

import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.location.LocationTest;
import uk.co.lanbetro.core.model.*;
import uk.co.lanbetro.core.modules.beacons.*;
import uk.co.lanbetro.core.services.LocationService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class ExploreTest
{
    static final UUID UUID1 = UUID.fromString("6a1c3b8e-0d2f-4c59-9b7e-2f4d8a1e5c30");

    void dump(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIF " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " -> " + (n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent() + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras()));
        }
    }

    @Test
    public void service() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        TestCms cms = TestCms.start(false);
        try {
            cms.installContent();
            for (Object o : LanbeTroBundleManager.getBundles(app, "Trails", null, TrailBundle.class)) {
                TrailBundle t = (TrailBundle) o;
                System.out.println("TRAIL " + t.getBundleId() + " " + t.getPlaceIdsWithLinkedWaypoints());
            }
            for (Object o : LanbeTroBundleManager.getBundles(app, "PageBundles", "place", PageBundle.class)) {
                PageBundle p = (PageBundle) o;
                System.out.println("PLACE " + p.getBundleId() + " " + p.getTitle() + " beacon=" + p.getBeaconId());
            }
            System.out.println("SURVEYS " + new SurveyBundleManager(app).surveys().size());
            final List<String> got = new ArrayList<>();
            BroadcastReceiver r = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got.add(i.getAction() + " " + i.getExtras()); } };
            for (String a : new String[]{"PLACE_FOUND", TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST(), LocationService.BROADCAST_PLACE_ENTERED})
                LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter(a));
            NBeaconManager reg = new NBeaconManager(app);
            reg.startRegistration(); reg.registerBeacon(new NBeacon("beacon-1", UUID1.toString(), 100, 1)); reg.endRegistration(true);
            new TrailCompletionManager(app).startTrail("trail1");
            LocationManager lm = LocationTest.enableGps(app);
            LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
            shadowOf(Looper.getMainLooper()).idle();
            Notification fg = shadowOf(service).getLastForegroundNotification();
            System.out.println("FG " + fg.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions " + fg.actions.length + " " + fg.actions[0].title + " " + fg.actions[1].title);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            shadowOf(lm).simulateLocation(LocationTest.fix(58.9825, -2.9575));
            shadowOf(Looper.getMainLooper()).idle();
            dump(nm); System.out.println("GOT " + got); got.clear();
            shadowOf(lm).simulateLocation(LocationTest.fix(58.984, -2.954));
            shadowOf(Looper.getMainLooper()).idle();
            dump(nm); System.out.println("GOT " + got); got.clear();
            com.estimote.coresdk.service.BeaconManager.feedBeacons(Collections.singletonList(new Beacon(UUID1, 100, 1, -59, -60)));
            shadowOf(Looper.getMainLooper()).idle();
            dump(nm); System.out.println("GOT " + got); got.clear();
            System.out.println("SURVEYS " + new SurveyBundleManager(app).surveys().size());
        } finally {
            cms.stop();
        }
    }
}
