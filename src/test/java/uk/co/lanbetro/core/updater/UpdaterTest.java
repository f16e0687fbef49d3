/*
 * Robolectric tests for the content updater running against a TestCms server. They cover the full
 * download and what it leaves on disk, the drawer entry, the already-updated case, server and
 * storage errors, the first run after onboarding, and the main screen's update offer. Permissions
 * are granted before each test, and content is installed only where a test calls installContent.
 * runUpdaterAndAnswer drives most cases: it builds UpdaterActivity, waits for its dialog, checks
 * the message, presses the visible button and returns the class it opens. It keeps the activity in
 * lastUpdater for later checks.
 */
package uk.co.lanbetro.core.updater;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;
import uk.co.lanbetro.core.modules.welcome.WelcomeActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest
{
    private TestCms cms;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Location and external storage permissions are granted up front, so permission checks
        // pass throughout each test.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No content is installed here; tests that need existing content call installContent
        // themselves.
        cms = TestCms.start(false);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void updateInstallsServerContentThenOpensMainScreen() throws Exception
    {
        ActivityController<UpdaterActivity> updater = Robolectric.buildActivity(UpdaterActivity.class).setup();
        // leaving and coming back while the update runs starts no second one
        updater.pause().resume();
        // After the pause and resume, the test waits two more seconds so that a second run would
        // have time to show its own dialog. Exactly one shown dialog proves none did.
        AlertDialog dialog = TestCms.waitForDialog();
        long settled = System.currentTimeMillis() + 2000;
        TestCms.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Theme.getInstance().getString("modules.updater.intro_complete_title"), shadowOf(dialog).getTitle().toString());
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), shadowOf(dialog).getMessage().toString());

        // The expected titles come from the server's own content.json. The places section holds
        // both place and trail items, and the pages section holds page items.
        JSONObject content = new JSONObject(cms.read("content.json"));
        List<PageBundle> places = LanbeTroBundleManager.getBundles(ctx, "PageBundles", "place", PageBundle.class);
        // Comparing TreeSets ignores order and duplicates in the bundle titles.
        assertEquals(names(content.getJSONObject("places"), "place"), new TreeSet<>(titles(places)));
        assertEquals(names(content.getJSONObject("pages"), "page"), new TreeSet<>(titles(LanbeTroBundleManager.getBundles(ctx, "PageBundles", "page", PageBundle.class))));
        List<TrailBundle> trails = LanbeTroBundleManager.getBundles(ctx, "Trails", null, TrailBundle.class);
        assertEquals(names(content.getJSONObject("places"), "trail"), new TreeSet<>(titles(trails)));

        for (PageBundle place : places) {
            // Every installed place must have its first gallery image on disk.
            assertTrue(place.getTitle(), new File(place.getPathToBundle(), "en/contents/images/gallery_0.png").isFile());
        }
        // titles keeps the order of places, so indexOf finds the visitor centre bundle. Its image
        // must match the server file byte for byte.
        File visitorCentre = new File(places.get(titles(places).indexOf("Visitor centre")).getPathToBundle(), "en/contents/images/gallery_0.png");
        assertArrayEquals(Files.readAllBytes(new File(cms.dir, "files/visitor-centre.png").toPath()), Files.readAllBytes(visitorCentre.toPath()));
        assertTrue(new File(trails.get(0).getPathToBundle(), "en/trail.kml").isFile());

        // A freshly loaded registry shows what the update persisted. It holds the server's
        // last-modified time and marks the visitor centre as not new, and the app version is
        // recorded too.
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(ctx);
        registry.load();
        assertEquals(cms.server.getLastModified(), registry.getLastModifiedDate());
        assertFalse(registry.isBundleNew("place-visitor-centre"));
        assertTrue(ctx.getSharedPreferences("AppUpdatedHelper", Context.MODE_PRIVATE).contains("appVersion"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCms.waitFor(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(updater.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerEntryRunsTheUpdater() throws Exception
    {
        ((BaseApplication) ctx).setUpdateCheckRun(true);
        // The update check is marked as already run before the activity is built, unlike the offer
        // test, which clears it to get a dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        // Searches every submenu for the item whose title matches the themed updater title.
        // Top-level items without a submenu are skipped, and entry stays 0 if nothing matches.
        int entry = 0;
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            Menu section = drawer.getMenu().getItem(i).getSubMenu();
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals(Theme.getInstance().getString("modules.updater.title"))) {
                    entry = section.getItem(j).getItemId();
                }
            }
        }
        drawer.getMenu().performIdentifierAction(entry, 0);

        AlertDialog dialog = TestCms.waitForDialog();
        // From the drawer, the updater runs as an UpdaterFragment inside the main screen's content
        // frame rather than as its own activity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UpdaterFragment);
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), shadowOf(dialog).getMessage().toString());
        // The drawer-triggered update installs all three places.
        assertEquals(3, LanbeTroBundleManager.getBundles(ctx, "PageBundles", "place", PageBundle.class).size());
    }

    @Test
    public void nothingNewSaysAlreadyUpdatedThenOpensTheScreenTheThemeNames() throws Exception
    {
        // With content already installed, the updater finds nothing new.
        cms.installContent();

        // The screen after the already-updated dialog depends on theme flags. It is main by
        // default and the content theme selector once that is enabled. It becomes the welcome
        // screen when post-update welcome is enabled as well, so welcome takes precedence while
        // both flags are on.
        assertEquals(MainActivity.class, runUpdaterAndAnswer(null, "UpdateAlreadyUpdatedBody"));
        cms.setTheme("modules.content_theme.enabled", true);
        assertEquals(ContentThemeSelectorActivity.class, runUpdaterAndAnswer(null, "UpdateAlreadyUpdatedBody"));
        cms.setTheme("modules.post_update_welcome.enabled", true);
        assertEquals(WelcomeActivity.class, runUpdaterAndAnswer(null, "UpdateAlreadyUpdatedBody"));
    }

    @Test
    public void serverDownOrWrongKeyShowsTheErrorDialog() throws Exception
    {
        // This is literal text rather than a localisation identifier, so runUpdaterAndAnswer
        // compares it as written.
        String serverProblem = "There was a problem communicating with the server.";
        cms.server.setDown(true);
        assertEquals(MainActivity.class, runUpdaterAndAnswer(null, serverProblem));

        cms.server.setDown(false);
        // A wrong key gives the same server-problem dialog as a server that reports itself down.
        cms.setTheme("modules.updater.key", "wrong-key");
        assertEquals(MainActivity.class, runUpdaterAndAnswer(null, serverProblem));

        // A fully stopped server gives the UpdaterErrorMessage dialog instead. Nothing is written,
        // so the PageBundles directory does not exist and list() returns null.
        cms.server.stop();
        cms.setTheme("modules.updater.key", "demo-key");
        assertEquals(MainActivity.class, runUpdaterAndAnswer(null, "UpdaterErrorMessage"));
        assertNull(new File(ctx.getExternalFilesDir(null), "PageBundles").list());
    }

    @Test
    public void missingAssetIsReportedWhenTheDownloadsEnd() throws Exception
    {
        // The server is restarted through start(true) before the welcome audio is deleted from its
        // files.
        cms.stop();
        cms = TestCms.start(true);
        assertTrue(new File(cms.dir, "files/welcome.wav").delete());

        // installContent returns the dialog at the end of the install. It names the missing asset,
        // and the app version is still recorded.
        AlertDialog dialog = cms.installContent();
        assertEquals(Theme.getInstance().getString("modules.updater.intro_missing_assets"), shadowOf(dialog).getMessage().toString());
        assertTrue(ctx.getSharedPreferences("AppUpdatedHelper", Context.MODE_PRIVATE).contains("appVersion"));
    }

    @Test
    public void assetThatCannotBeSavedIsReportedMissing() throws Exception
    {
        // a folder stands where the welcome audio is to be saved
        String audio = (cms.server.getBaseUrl() + "/files/welcome.wav").replace(":", "___").replace("/", "_");
        // The directory name is built from the audio's URL: colons become three underscores and
        // slashes become one. Creating a directory at that path means the audio cannot be saved
        // there as a file.
        assertTrue(new File(StorageManager.INSTANCE.getDir(ctx), "PageBundles/place-visitor-centre/en/contents/audio/" + audio).mkdirs());

        AlertDialog dialog = cms.installContent();
        assertEquals(Theme.getInstance().getString("modules.updater.intro_missing_assets"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void firstRunGoesFromOnboardingToTheInitialUpdate() throws Exception
    {
        // Partial sync is turned off before onboarding runs.
        cms.setTheme("modules.partial_sync.enabled", false);
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Intent next = null;
        // The primary button is pressed up to four times, stopping as soon as onboarding starts
        // another screen.
        for (int i = 0; i < 4 && next == null; i++) {
            onboarding.findViewById(R.id.btnPrimary).performClick();
            TestCms.waitFor(() -> true);
            next = shadowOf(onboarding).getNextStartedActivity();
        }
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());

        // The first download fails: the fragment reads INITIAL_UPDATE from its arguments
        cms.server.setDown(true);
        // With the server down, the initial update opens FirstUpdateActivity. A null message skips
        // the text check.
        assertEquals(FirstUpdateActivity.class, runUpdaterAndAnswer(next, null));
        assertTrue(lastUpdater.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getBoolean(UpdaterFragment.ARG_INITIAL_UPDATE));
        // runUpdaterAndAnswer only peeks, so the retry intent is still queued here.
        Intent retry = shadowOf(lastUpdater).getNextStartedActivity();

        cms.server.setDown(false);
        // Continue on the retry screen starts the updater again, which now succeeds and opens the
        // main screen.
        Activity firstUpdate = Robolectric.buildActivity(FirstUpdateActivity.class, retry).setup().get();
        firstUpdate.findViewById(R.id.btnMessageContinue).performClick();
        Intent again = shadowOf(firstUpdate).getNextStartedActivity();
        assertEquals(MainActivity.class, runUpdaterAndAnswer(again, null));
        // The first-run completion dialog uses the themed intro_complete_body text.
        assertEquals(Theme.getInstance().getString("modules.updater.intro_complete_body"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mainScreenOffersTheUpdateOnlyWhenTheServerIsNewer() throws Exception
    {
        // Saving the server's current last-modified time as already seen means the main screen
        // finds nothing newer. It shows no dialog within two seconds.
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(ctx);
        registry.updateLastModifiedDate(cms.server.getLastModified());
        registry.save();
        // Reset so that a null latest dialog reflects this main screen only.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 2000;
        TestCms.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After touch the server no longer matches the stored time. With the check flag cleared,
        // the new main screen offers the update.
        cms.server.touch();
        ((BaseApplication) ctx).setUpdateCheckRun(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = TestCms.waitForDialog();
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdateDetectedBody"), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCms.waitFor(() -> true);
        assertEquals(UpdaterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Set by runUpdaterAndAnswer, so a test can inspect the updater after the call returns.
     */
    private UpdaterActivity lastUpdater;

    /**
     * Runs UpdaterActivity (with the intent, if given) until its dialog, checks the message (a
     * localisation identifier or the text itself) when given, presses the button and returns the
     * class of the screen it opens.
     */
    private Class<?> runUpdaterAndAnswer(Intent intent, String message) throws Exception
    {
        // Clears dialogs from earlier runs, so this run's dialog is the latest.
        ShadowAlertDialog.reset();
        ActivityController<UpdaterActivity> updater = intent == null ? Robolectric.buildActivity(UpdaterActivity.class)
                : Robolectric.buildActivity(UpdaterActivity.class, intent);
        lastUpdater = updater.setup().get();
        AlertDialog dialog = TestCms.waitForDialog();
        if (message != null) {
            String expected = Localiser.INSTANCE.stringForIdentifier(message);
            // If the identifier resolves to a different string, that string is expected. Otherwise
            // message itself is the expected text. For example, UpdaterUpdateCompleteBody is
            // checked as its localised sentence.
            assertEquals(expected != null && !expected.equals(message) ? expected : message, shadowOf(dialog).getMessage().toString());
        }
        // Some dialogs hide the positive button, so the neutral button is pressed in that case.
        int button = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL;
        dialog.getButton(button).performClick();
        TestCms.waitFor(() -> true);
        // peek leaves the intent queued, so a caller can still take it with
        // getNextStartedActivity.
        Intent started = shadowOf(lastUpdater).peekNextStartedActivity();
        return Class.forName(started.getComponent().getClassName());
    }

    /**
     * Collects the translated names of the items of the given type in the section's data array.
     * The set removes duplicates and sorts the names.
     */
    private static TreeSet<String> names(JSONObject section, String type) throws Exception
    {
        TreeSet<String> names = new TreeSet<>();
        JSONArray items = section.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("type").equals(type)) {
                names.add(Localiser.INSTANCE.translate(items.getJSONObject(i).getString("name")));
            }
        }
        return names;
    }

    /**
     * Keeps the bundles' order, so an index into the result also indexes the list passed in.
     */
    private static List<String> titles(List<? extends LanbeTroBundle> bundles)
    {
        List<String> titles = new ArrayList<>();
        for (LanbeTroBundle bundle : bundles) {
            titles.add(bundle.getTitle());
        }
        return titles;
    }
}
