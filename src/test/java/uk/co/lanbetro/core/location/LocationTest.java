/*
 * Exercises location handling under Robolectric: a simulated GPS fix must reach the drawer header
 * and the open place screen, a refused permission must raise one prompt, and
 * LocationUtil.isBetterLocation must rank fixes by age, accuracy and provider. The public static
 * helpers fix, enableGps and texts build a current fix, switch GPS on and gather every text on
 * screen, and other tests can call them. Tests that build MainActivity keep its controller so
 * tearDown can wind it down, while the rules test builds no activity at all.
 */
package uk.co.lanbetro.core.location;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers ImageDecoderShadow, so views that load image files from disk can be built on the SDK
 * levels it covers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class LocationTest
{
    private Application app;
    /**
     * Set only by tests that build MainActivity; JUnit creates a new instance for each test, so it
     * starts null in every test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        // Null when the test built no activity, as in betterLocationRules; pause, stop and destroy
        // are called in lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A GPS fix at this place and time (5 m accuracy). */
    public static Location fix(double lat, double lng)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current by either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Grants the location permission and turns GPS on. */
    public static LocationManager enableGps(Application app)
    {
        // Granting the permission before any activity is built means the permission request
        // checked in refusalShowsDeniedPromptOnce is not reached here; the GPS provider is enabled
        // on the same shadow LocationManager that simulateLocation later feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /**
     * Collects the text of every TextView under view, depth first and in child order; a view that
     * is neither a TextView nor a ViewGroup adds nothing. Duplicates are kept, so callers check
     * with contains.
     */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void fixReachesDrawerHeaderAndShownFragment() throws Exception
    {
        // Content is installed and GPS enabled before MainActivity is built, so the first screen
        // already has the places and a location source.
        TestCms cms = TestCms.start(false);
        try {
            cms.installContent();
            LocationManager lm = enableGps(app);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // Opens the place list through its app URL, then idles the main looper so the fragment
            // is in place before the fix arrives.
            IntentBuilderKt.handleUrl(activity, "wt://place", null);
            shadowOf(Looper.getMainLooper()).idle();

            // Feeds one fix; the idle after it lets the update reach listeners on the main thread
            // before anything is asserted.
            shadowOf(lm).simulateLocation(fix(58.9822, -2.9575));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Old church", ((TextView) activity.findViewById(R.id.textPOI)).getText().toString());
            // The header shows the distance in brackets while the list shows it plain, and both
            // must read 33 m for this fix.
            assertEquals("(33 m)", ((TextView) activity.findViewById(R.id.textDistance)).getText().toString());
            assertTrue(texts(activity.findViewById(R.id.content_frame)).contains("33 m"));

            ((View) activity.findViewById(R.id.textPOI).getParent().getParent()).performClick();
            // The click on the header row (the grandparent of textPOI) must start PlaceActivity
            // for the nearest place, which is passed by its page id extra.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlaceActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("place-old-church", opened.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
            } finally {
            cms.stop();
        }
    }

    @Test
    public void refusalShowsDeniedPromptOnce()
    {
        // With no permission granted, setup makes MainActivity request fine location and only
        // that, as the next assertion checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The denial is delivered straight to the activity, just as the system would after a
        // refusal.
        activity.onRequestPermissionsResult(LocationHelper.REQUEST_LOCATION_PERMISSION, permissions, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Location access denied"));
        // Clears the intents started so far, so the next read returns the one from the dialog
        // button.
        shadowOf(activity).clearNextStartedActivities();
        // button1 is the dialog's positive button, and clicking it must open this app's details
        // page in Settings.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A second denial must not show a new dialog, so the latest dialog is still the same
        // instance.
        activity.onRequestPermissionsResult(LocationHelper.REQUEST_LOCATION_PERMISSION, permissions, denied);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void betterLocationRules()
    {
        // Baseline fix at 20 m accuracy; each case below is built by at() relative to its time and
        // accuracy.
        Location current = fix(58.98, -2.96);
        current.setAccuracy(20);

        assertTrue(LocationUtil.isBetterLocation(current, null));
        // 3 * 60000 ms is three minutes, and at that gap age decides alone: a fix at 1000 m that
        // is three minutes newer wins, and one at 1 m that is three minutes older loses.
        assertTrue("much newer, however inaccurate", LocationUtil.isBetterLocation(at(current, 3 * 60000, 1000, "gps"), current));
        assertFalse("much older, however accurate", LocationUtil.isBetterLocation(at(current, -3 * 60000, 1, "gps"), current));
        assertTrue("older but more accurate", LocationUtil.isBetterLocation(at(current, -1000, 10, "gps"), current));
        assertFalse("older and as accurate", LocationUtil.isBetterLocation(at(current, -1000, 20, "gps"), current));
        assertTrue("newer and as accurate", LocationUtil.isBetterLocation(at(current, 1000, 20, "network"), current));
        // At 100 m against the baseline's 20 m, being one second newer is enough only when the
        // provider matches the baseline's "gps". At 300 m it is not enough at all.
        assertTrue("newer, a little less accurate, same provider", LocationUtil.isBetterLocation(at(current, 1000, 100, "gps"), current));
        assertFalse("newer, a little less accurate, other provider", LocationUtil.isBetterLocation(at(current, 1000, 100, "network"), current));
        assertFalse("newer, much less accurate", LocationUtil.isBetterLocation(at(current, 1000, 300, "gps"), current));
    }

    /**
     * Builds a fix with only time, accuracy and provider set, the three properties these cases
     * vary; latitude and longitude keep their defaults.
     */
    private static Location at(Location base, long deltaMillis, float accuracy, String provider)
    {
        Location location = new Location(provider);
        location.setTime(base.getTime() + deltaMillis);
        location.setAccuracy(accuracy);
        return location;
    }
}
