/*
 * Robolectric tests of PlaceActivity and the features around it: check-in and badge awards,
 * sharing, the map menu, opening a place from a link, from the drawer header or from a
 * notification, and trail badge notices. Each test starts a TestCms, installs content and sets the
 * simulated location with the Screens helpers. LocationService.locationUpdated records visits.
 * open builds a PlaceActivity for a page id. checkIn presses the share menu item and collects each
 * award dialog's message. shared reads the share text out of the chooser the check-in starts.
 * Notifications are read back from the notification manager by id.
 */
package uk.co.lanbetro.core.places;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.places.Screens.*;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest
{
    /**
     * The intent extra key that carries the page id to PlaceActivity and in the intents the tests
     * read back.
     */
    private static final String PAGE_ID = RichContentFragment.EXTRA_PAGE_ID;

    private final Application app = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(true);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    /** The old church is also tagged with a group the CMS does not list, before its last group. */
    private void installWithUnlistedTag() throws Exception
    {
        JSONObject content = new JSONObject(cms.read("content.json"));
        JSONArray places = content.getJSONObject("places").getJSONArray("data");
        for (int i = 0; i < places.length(); i++) {
            if ("-old-church".equals(places.getJSONObject(i).optString("id"))) {
                // Only the entry whose id equals "-old-church" gets the three tags; "walks" comes
                // before "nature", the last group.
                places.getJSONObject(i).put("tags", new JSONArray("[\"history\", \"walks\", \"nature\"]"));
            }
        }
        cms.write("content.json", content.toString());
        // The edited file takes effect only after installContent runs, so writing must come first.
        cms.installContent();
    }

    private PlaceActivity open(String id)
    {
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, new Intent(app, PlaceActivity.class).putExtra(PAGE_ID, id)).setup().get();
        idle();
        return place;
    }

    /** Checks in through the menu, closes each award dialog in turn and returns their messages. */
    private static String checkIn(PlaceActivity place)
    {
        // Resetting means a dialog left over from an earlier step cannot be mistaken for an award.
        ShadowDialog.reset();
        clickMenu(place, R.id.action_share);
        StringBuilder awards = new StringBuilder();
        Dialog dialog;
        // The loop stops when there is no dialog or the latest one is no longer showing;
        // cancelling each dialog lets the next award show.
        while ((dialog = ShadowDialog.getLatestDialog()) != null && dialog.isShowing()) {
            // Each message is followed by '|', so one award gives "msg|" and no award gives an
            // empty string.
            awards.append(((TextView) dialog.findViewById(R.id.message)).getText()).append('|');
            dialog.cancel();
            idle();
        }
        return awards.toString();
    }

    private static String shared(PlaceActivity place)
    {
        Intent chooser = started(place);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text sits in the intent wrapped inside the chooser, not in the chooser itself.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private int checkIns(String id)
    {
        return new CheckInManager(app).numberOfCheckIns(page(id));
    }

    private static String got(String key, String name)
    {
        // The localised string is a format string with one slot, and the place or group name fills
        // it.
        return String.format(Localiser.INSTANCE.stringForIdentifier(key), name);
    }

    private static ListView mapChoices()
    {
        // The map menu uses the support-library AlertDialog, so that cast is needed to reach its
        // list.
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void checkInAwardsThePlaceBadgeAndEveryGroupItCompletesThenShares() throws Exception
    {
        installWithUnlistedTag();
        LocationManager lm = gps();
        moveTo(lm, BIRD_HIDE);
        PlaceActivity hide = open("place-bird-hide");
        assertEquals("Bird hide", hide.getTitle().toString());
        assertEquals(indexUrl("place-bird-hide"), shownUrl(hide));
        assertTrue(menuItem(hide, R.id.action_share).isVisible());
        // Bird hide completes no group, so the only award is its own badge.
        assertEquals(got("place_got_badge", "Bird hide") + "|", checkIn(hide));
        assertEquals("I am visiting Bird hide", shared(hide));

        moveTo(lm, OLD_CHURCH);
        PlaceActivity church = open("place-old-church");
        // The church earns its badge and then the nature group notice; the unlisted "walks" tag in
        // front of nature does not stop that award.
        assertEquals(got("place_got_badge", "Old church") + "|" + got("place_got_badge_group", "nature") + "|", checkIn(church));
        assertEquals("I am visiting Old church", shared(church));
    }

    @Test
    public void checkInNeedsNearnessOrARecentVisitAndCountsOnceADay() throws Exception
    {
        cms.installContent();
        LocationManager lm = gps();
        moveTo(lm, FAR_AWAY);
        // Far from the place and with no recorded visit, the check-in item is hidden.
        assertFalse(menuItem(open("place-old-church"), R.id.action_share).isVisible());

        // The location alerts record a visit at the place
        LocationService alerts = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        // Receiving a fix at the church records a visit, which on its own makes check-in
        // available.
        alerts.locationUpdated(fix(OLD_CHURCH));
        PlaceActivity church = open("place-old-church");
        assertTrue(menuItem(church, R.id.action_share).isVisible());
        assertEquals(got("place_got_badge", "Old church") + "|", checkIn(church));
        assertEquals(1, checkIns("place-old-church"));
        // This consumes the chooser started by the first check-in, so later calls to started see
        // only new activities.
        started(church);
        // A second check-in on the same day shows no dialog and leaves the count at 1.
        assertEquals("", checkIn(church));
        assertEquals(1, checkIns("place-old-church"));

        // The next day, the visit again recorded by the alerts, the check-in counts once more
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        app.getSharedPreferences("CheckIn", Context.MODE_PRIVATE).edit().putString("PLACE_DATE__place-old-church", yesterday).commit();
        alerts.locationUpdated(fix(OLD_CHURCH));
        church = open("place-old-church");
        assertTrue(menuItem(church, R.id.action_share).isVisible());
        // The badge is already held, so no dialog appears, but the count still rises to 2.
        assertEquals("", checkIn(church));
        assertEquals(2, checkIns("place-old-church"));

        // Without share text, a place already checked in offers no check-in
        cms.setTheme("modules.page.share_text", null);
        // With share_text cleared, the church, already checked in, loses the item.
        assertFalse(menuItem(open("place-old-church"), R.id.action_share).isVisible());
        cms.setTheme("modules.page.allow_check_in", false);
        // With allow_check_in off, even bird hide, not checked in during this test, shows no item.
        assertFalse(menuItem(open("place-bird-hide"), R.id.action_share).isVisible());
    }

    @Test
    public void mapMenuShowsThePlaceOrDrivingDirections() throws Exception
    {
        cms.installContent();
        PlaceActivity church = open("place-old-church");
        ShadowDialog.reset();
        clickMenu(church, R.id.action_show_map);
        // The map menu offers two choices: the in-app map at index 0 and driving directions at
        // index 1.
        assertEquals(2, mapChoices().getAdapter().getCount());
        mapChoices().performItemClick(null, 0, 0);
        Intent next = started(church);
        assertEquals(OnlineMapActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(PAGE_ID));

        clickMenu(church, R.id.action_show_map);
        mapChoices().performItemClick(null, 1, 1);
        idle();
        // With no app to handle directions, nothing is started; a dialog shows the "not installed"
        // message instead.
        assertNull(started(church));
        assertEquals(Localiser.INSTANCE.stringForIdentifier("place_google_maps_not_installed"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=58.982500,-2.957500")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.name = "Navigation";
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.applicationInfo = new ApplicationInfo();
        maps.activityInfo.applicationInfo.packageName = "com.google.android.apps.maps";
        // Registering a handler for this exact intent makes directions resolvable, so the next
        // attempt starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(directions, maps);
        clickMenu(church, R.id.action_show_map);
        mapChoices().performItemClick(null, 1, 1);
        next = started(church);
        assertEquals("google.navigation:q=58.982500,-2.957500", next.getDataString());
        assertEquals("com.google.android.apps.maps", next.getPackage());

        cms.setTheme("modules.map.hide_driving_directions", true);
        clickMenu(church, R.id.action_show_map);
        // With driving directions hidden, the menu skips the chooser and opens the in-app map
        // directly.
        assertEquals(OnlineMapActivity.class.getName(), screen(started(church)));
    }

    @Test
    public void placeOpensFromALinkTheClosestPlaceAndItsNotification() throws Exception
    {
        cms.installContent();
        LocationManager lm = gps();
        moveTo(lm, OLD_CHURCH);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        IntentBuilderKt.handleUrl(main, "wt://place/place-bird-hide", null);
        assertEquals("place-bird-hide", started(main).getStringExtra(PAGE_ID));

        View header = ((NavigationView) main.findViewById(R.id.left_drawer)).getHeaderView(0);
        // The drawer header shows the place closest to the current location, and tapping it opens
        // that place.
        assertEquals("Old church", ((TextView) header.findViewById(R.id.textPOI)).getText().toString());
        header.performClick();
        Intent next = started(main);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(PAGE_ID));

        LocationService alerts = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        alerts.locationUpdated(fix(BIRD_HIDE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] opens = shadowOf(shadowOf(nm).getNotification(3000).contentIntent).getSavedIntents();
        // The notification holds a stack of intents, and the last one is the screen that ends on
        // top.
        next = opens[opens.length - 1];
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-bird-hide", next.getStringExtra(PAGE_ID));
    }

    @Test
    public void trailBadgeCheckInAwardsEveryGroupItCompletes() throws Exception
    {
        installWithUnlistedTag();
        // With the badge check-in type, a started trail's places are checked in automatically when
        // a location fix arrives.
        cms.setTheme("modules.trails.checkin_type", "badge");
        new TrailCompletionManager(app).startTrail("trail1");
        LocationService alerts = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        alerts.locationUpdated(fix(BIRD_HIDE));
        assertEquals("Badge awarded", shadowOf(nm).getNotification(3003).extras.getString(Notification.EXTRA_TITLE));
        alerts.locationUpdated(fix(OLD_CHURCH));
        // the group notice stands beside the place's badge notice
        assertEquals("Badge awarded", shadowOf(nm).getNotification(3003).extras.getString(Notification.EXTRA_TITLE));
        // The group notice has its own id, 3004, so it does not replace the place's badge notice
        // under 3003.
        Notification award = shadowOf(nm).getNotification(3004);
        assertEquals("Badge group complete", award.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have collected every nature badge.", award.extras.getString(Notification.EXTRA_TEXT));

        // a trail place with no badge groups gets its badge with no notice
        PageBundle centre = page("place-visitor-centre");
        centre.setBadgeGroups(new String[0]);
        // Cancelling first means that any notice under 3003 afterwards would have to come from
        // this check-in.
        nm.cancelAll();
        new TrailCompletionManager(app).handleAutoCheckIn(app, centre);
        assertTrue(new CheckInManager(app).userHasBadgeForPlace(centre));
        assertNull(shadowOf(nm).getNotification(3003));
    }
}
