/*
 * Tests the Magnus updater end to end against a local CMS server. A full update must write trails,
 * places, pages, badge groups and beacons and record each section's assets. An unchanged server
 * date or a server error must be reported in the outcome dialog. A second update must rewrite only
 * changed trails and drop removed markers, and the main screen must offer the update and route its
 * drawer entry to partial sync. startMagnusCms and runUpdater are package-visible so
 * PartialSyncTest reuses the same setup and outcome reading, and each test gets a fresh server
 * from setUp that tearDown stops.
 */
package uk.co.lanbetro.core.magnus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterDatabase;
import uk.co.lanbetro.core.modules.updater.PartialSyncFragment;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagnusUpdaterTest
{
    private TestCms cms;
    /**
     * The application context, used to read bundles and preferences and to open the updater's
     * database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A CMS stand-in over a copy of the content, with app.json switched to the Magnus updater and partial sync. */
    static TestCms startMagnusCms() throws Exception
    {
        // The theme keys are set after start so that app.json selects the Magnus updater, points
        // its download URL at this server's /magnus path and turns partial sync on.
        TestCms cms = TestCms.start(true);
        cms.setTheme("modules.updater.type", "stmagnus");
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        cms.setTheme("modules.partial_sync.enabled", true);
        return cms;
    }

    /** Runs MagnusUpdaterActivity to its outcome dialog and returns the message. */
    static String runUpdater(MagnusUpdaterActivity[] activity) throws Exception
    {
        // Clears dialogs from earlier runs, so waitForDialog returns this run's outcome. A new
        // activity is built on each call, and it is handed back through the one-element array
        // because the return value is the message.
        ShadowAlertDialog.reset();
        activity[0] = Robolectric.buildActivity(MagnusUpdaterActivity.class).setup().get();
        return shadowOf(TestCms.waitForDialog()).getMessage().toString();
    }

    @Before
    public void setUp() throws Exception
    {
        cms = startMagnusCms();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void updateWritesTheSectionsRecordsTheirAssetsAndReportsSuccess() throws Exception
    {
        MagnusUpdaterActivity[] updater = new MagnusUpdaterActivity[1];
        // The completion message is compared with the localised string, so the test follows the
        // loaded localisation.
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), runUpdater(updater));

        List<TrailBundle> trails = LanbeTroBundleManager.getBundles(ctx, "Trails", null, TrailBundle.class);
        assertEquals(set("Visitor centre to the old church", "Old church to the bird hide"), titles(trails));
        TrailBundle trail = LanbeTroBundleManager.getBundle(ctx, "trail-middle-to-end", "Trails", null, TrailBundle.class);
        // The middle-to-end trail links waypoints to both of its places, in this order.
        assertEquals(Arrays.asList("place-old-church", "place-bird-hide"), Arrays.asList(trail.getPlaceIdsWithLinkedWaypoints()));
        assertEquals(set("Visitor centre", "Old church", "Bird hide", "Car park"),
                titles(LanbeTroBundleManager.getBundles(ctx, "PageBundles", "place", PageBundle.class)));
        assertTrue(titles(LanbeTroBundleManager.getBundles(ctx, "PageBundles", "page", PageBundle.class)).containsAll(set("About", "Destinations", "FAQs")));
        BadgesBundle badges = LanbeTroBundleManager.getSingletonBundle(ctx, "BadgeGroups", BadgesBundle.class);
        assertEquals("Middle to end", badges.getBadgeGroupWithId("middle-to-end").getLabel());
        // The group counts 2 places, the same as the two places linked on the middle-to-end trail
        // above.
        assertEquals(2, badges.getBadgeGroupWithId("middle-to-end").getNumberOfPlaces());
        String beacons = ctx.getSharedPreferences("nbeacons", Context.MODE_PRIVATE).getString("beacons", "");
        // The beacons are stored as one string in preferences, and each expected id must appear
        // quoted. The string is also the failure message, so a failure shows what was stored.
        assertTrue(beacons, beacons.contains("\"100 1\"") && beacons.contains("\"100 2\"") && beacons.contains("\"100 3\""));

        // Each recorded asset lies where the bundle readers look for it
        Set<String> recorded = new HashSet<>();
        // The database is queried for the first section only and is closed before the bundles are
        // loaded.
        MagnusUpdaterDatabase db = new MagnusUpdaterDatabase(ctx);
        for (DownloadableAsset asset : db.assetsInSections(Collections.singletonList("start-to-middle"))) {
            recorded.add(asset.getPath());
        }
        db.close();
        TrailBundle firstTrail = LanbeTroBundleManager.getBundle(ctx, "trail-start-to-middle", "Trails", null, TrailBundle.class);
        PageBundle visitorCentre = LanbeTroBundleManager.getBundle(ctx, "place-visitor-centre", "PageBundles", "place", PageBundle.class);
        // Exactly these seven paths, and no others, must be recorded for start-to-middle: the
        // trail's KML, badge and banner, plus the visitor centre's badge, first gallery image and
        // two audio files.
        assertEquals(set(new File(firstTrail.getContentsBasePath(), TrailBundle.KML_FILE).getPath(), firstTrail.getBadgePath().getPath(),
                firstTrail.getImagePath("banner.png").getPath(), visitorCentre.getBadgePath().getPath(), visitorCentre.getImagePath("gallery_0.png").getPath(),
                new File(visitorCentre.getContentsPath(), "audio/audio_r2.mp3").getPath(), new File(visitorCentre.getContentsPath(), "audio/audio_r3.mp3").getPath()), recorded);

        // The neutral button closes the outcome dialog, after which the updater activity must be
        // finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestCms.waitFor(() -> true);
        assertTrue(updater[0].isFinishing());
    }

    @Test
    public void sameServerDateIsUpToDateAndServerErrorsAreReported() throws Exception
    {
        MagnusUpdaterActivity[] updater = new MagnusUpdaterActivity[1];
        // Storing the server's own last-modified value as the last update leaves the updater with
        // nothing new.
        new AppPreferences(ctx).setLastUpdatedOnServer(cms.server.getLastModified());
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdateAlreadyUpdatedBody"), runUpdater(updater));

        // touch moves the server date forward, so an update is attempted again. With magnus.json
        // deleted the fetch fails and the generic server message is shown.
        cms.server.touch();
        assertTrue(new File(cms.dir, "magnus.json").delete());
        assertEquals("There was a problem communicating with the server.", runUpdater(updater));

        cms.server.setDown(true);
        // With the server down the same message appears, and list() returns null because no Trails
        // directory was ever created.
        assertEquals("There was a problem communicating with the server.", runUpdater(updater));
        assertNull(new File(ctx.getExternalFilesDir(null), "Trails").list());
    }

    @Test
    public void nextUpdateRewritesOnlyChangedTrailsAndDropsRemovedMarkers() throws Exception
    {
        // magnus.json is read from this server's copy, edited as JSON and written back, so the
        // change stays within this test's server.
        JSONObject magnus = new JSONObject(cms.read("magnus.json"));
        JSONObject second = magnus.getJSONArray("sections").getJSONObject(1);
        // Gives the second section two markers, which the first update must store as the
        // placemarker-middle-to-end-0 and -1 directories.
        second.put("markers", new JSONArray()
                .put(new JSONObject().put("title", "Hide path").put("summary", "Boardwalk").put("lat", 58.983).put("lng", -2.955).put("iconType", "parking"))
                .put(new JSONObject().put("title", "Shore steps").put("summary", "Steep").put("lat", 58.984).put("lng", -2.953).put("iconType", "parking")));
        cms.write("magnus.json", magnus.toString());
        MagnusUpdaterActivity[] updater = new MagnusUpdaterActivity[1];
        runUpdater(updater);
        File root = ctx.getExternalFilesDir(null);
        File firstTrail = new File(root, "Trails/trail-start-to-middle/en/metadata.json");
        File secondTrail = new File(root, "Trails/trail-middle-to-end/en/metadata.json");
        // Both metadata files are dated 0, so a rewrite shows up as a changed date.
        assertTrue(firstTrail.setLastModified(0) && secondTrail.setLastModified(0));
        assertTrue(new File(root, "PageBundles/placemarker-middle-to-end-1").isDirectory());

        // A new updater reads the registry the last one saved
        second.getJSONArray("markers").remove(1);
        // Only the second section changes: its second marker is removed and its first location
        // gets a new modified stamp, and touch makes the server date newer so the update runs.
        second.getJSONArray("locations").getJSONObject(0).put("modified", "2024-06-01 10:00:00");
        cms.write("magnus.json", magnus.toString());
        cms.server.touch();
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), runUpdater(updater));

        // The first trail's file keeps date 0 because it was not rewritten, while the second
        // trail's date has moved.
        assertEquals(0, firstTrail.lastModified());
        assertNotEquals(0, secondTrail.lastModified());
        assertTrue(new File(root, "PageBundles/placemarker-start-to-middle-0").isDirectory());
        assertTrue(new File(root, "PageBundles/placemarker-middle-to-end-0").isDirectory());
        // The removed marker's directory is deleted, while both remaining markers' directories
        // stay.
        assertFalse(new File(root, "PageBundles/placemarker-middle-to-end-1").exists());
    }

    @Test
    public void mainScreenOffersTheMagnusUpdateAndItsDrawerEntryIsPartialSync() throws Exception
    {
        // A fresh MainActivity has no stored update date, so it must offer the update in a dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = TestCms.waitForDialog();
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdateDetectedBody"), shadowOf(offer).getMessage().toString());
        // Accepting the offer must start MagnusUpdaterActivity.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCms.waitFor(() -> true);
        assertEquals(MagnusUpdaterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the last entry of that title is the updater section's; the "updater" module's opens UpdaterFragment
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // Stays 0 if no drawer entry carries the updater's title.
        int entry = 0;
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            Menu section = drawer.getMenu().getItem(i).getSubMenu();
            // Top-level items that have no submenu are skipped by the null check.
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals(Theme.getInstance().getString("modules.updater.title"))) {
                    entry = section.getItem(j).getItemId();
                }
            }
        }
        drawer.getMenu().performIdentifierAction(entry, 0);
        TestCms.waitFor(() -> true);
        // Choosing the entry must fill the content frame with PartialSyncFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PartialSyncFragment);
    }

    private static Set<String> set(String... values)
    {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Titles are gathered into a set, so order is ignored and a repeated title counts once.
     */
    private static Set<String> titles(List<? extends LanbeTroBundle> bundles)
    {
        Set<String> titles = new HashSet<>();
        for (LanbeTroBundle bundle : bundles) {
            titles.add(bundle.getTitle());
        }
        return titles;
    }
}
