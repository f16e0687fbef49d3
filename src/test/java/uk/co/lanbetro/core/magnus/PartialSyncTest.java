/*
 * Tests partial sync on top of the Magnus CMS setup. Onboarding must hand over to the section
 * picker, which downloads only the checked sections' files to the paths the bundle readers use. A
 * page whose section is not synced must offer partial sync with that section preselected, and a
 * failed update or download must leave the recorded sections unchanged. The helpers section and
 * download read the picker's checkboxes by position and press the download button, returning the
 * outcome dialog.
 */
package uk.co.lanbetro.core.magnus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartialSyncTest
{
    private TestCms cms;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Uses the same server and theme as MagnusUpdaterTest, so Magnus updating and partial sync
        // are both on.
        cms = MagnusUpdaterTest.startMagnusCms();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void firstRunDownloadsTheChosenSectionsFilesWhereTheReadersFindThem() throws Exception
    {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Intent next = null;
        // The primary button is pressed up to four times, until onboarding starts another
        // activity; if none starts, next stays null and the next line fails.
        for (int i = 0; i < 4 && next == null; i++) {
            onboarding.findViewById(R.id.btnPrimary).performClick();
            TestCms.waitFor(() -> true);
            next = shadowOf(onboarding).getNextStartedActivity();
        }
        assertEquals(PartialSyncActivity.class.getName(), next.getComponent().getClassName());

        PartialSyncActivity sync = Robolectric.buildActivity(PartialSyncActivity.class, next).setup().get();
        CheckBox first = section(sync, 0);
        // No section is preselected on first run; the test then checks only the first section,
        // start-to-middle.
        assertFalse(first.isChecked() || section(sync, 1).isChecked());
        first.setChecked(true);
        AlertDialog dialog = download(sync);
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), shadowOf(dialog).getMessage().toString());

        PageBundle visitorCentre = LanbeTroBundleManager.getBundle(ctx, "place-visitor-centre", "PageBundles", "place", PageBundle.class);
        // The gallery image is compared byte for byte with the CMS source file, so it must have
        // been downloaded and stored where PageBundle looks for it.
        assertArrayEquals(Files.readAllBytes(new File(cms.dir, "files/visitor-centre.png").toPath()), Files.readAllBytes(visitorCentre.getImagePath("gallery_0.png").toPath()));
        assertTrue(visitorCentre.getBadgePath().isFile());
        assertTrue(new File(visitorCentre.getContentsPath(), "audio/audio_r2.mp3").isFile());
        TrailBundle trail = LanbeTroBundleManager.getBundle(ctx, "trail-start-to-middle", "Trails", null, TrailBundle.class);
        assertFalse(trail.getTrackPoints().isEmpty());
        assertTrue(trail.getBadgePath().isFile());
        // Shared media such as the pin_history icon and the About page banner must be present too.
        assertNotNull(MediaLibrary.INSTANCE.bitmapWithName(ctx, "pin_history", false, 1));
        PageBundle about = LanbeTroBundleManager.getBundle(ctx, "page-about", "PageBundles", "page", PageBundle.class);
        assertTrue(about.getImagePath("banner.png").isFile());

        PageBundle oldChurch = LanbeTroBundleManager.getBundle(ctx, "place-old-church", "PageBundles", "place", PageBundle.class);
        // Old church belongs to the unchecked section, so neither its badge nor its gallery image
        // may be on disk.
        assertFalse(oldChurch.getBadgePath().exists() || oldChurch.getImagePath("gallery_0.png").exists());
        // Only the chosen section is saved as synced.
        assertEquals(Collections.singleton("start-to-middle"), new AppPreferences(ctx).getPartialSyncSections());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCms.waitFor(() -> true);
        // On first run, accepting the outcome leads on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageOfAnUnsyncedSectionOpensPartialSyncForThatSection() throws Exception
    {
        // A full Magnus update runs first so that the bundles exist, while no section has been
        // synced yet.
        MagnusUpdaterTest.runUpdater(new MagnusUpdaterActivity[1]);

        Activity page = openPage("place-old-church");
        View missing = page.findViewById(R.id.imgMissingResources);
        assertEquals(View.VISIBLE, missing.getVisibility());
        // Tapping the missing-resources marker must open the picker for the page's section.
        missing.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PartialSyncActivity.class.getName(), next.getComponent().getClassName());

        PartialSyncActivity sync = Robolectric.buildActivity(PartialSyncActivity.class, next).setup().get();
        assertFalse(section(sync, 0).isChecked());
        // The picker is built from the intent the page started; section 1, which holds Old church,
        // must be preselected and section 0 left clear.
        assertTrue(section(sync, 1).isChecked());
        AlertDialog dialog = download(sync);
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), shadowOf(dialog).getMessage().toString());
        PageBundle oldChurch = LanbeTroBundleManager.getBundle(ctx, "place-old-church", "PageBundles", "place", PageBundle.class);
        assertTrue(oldChurch.getBadgePath().isFile());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCms.waitFor(() -> true);
        // Here, accepting the outcome finishes the picker.
        assertTrue(sync.isFinishing());

        // The church page now has its files, while the visitor centre page, in the unsynced
        // section, still shows the marker.
        assertEquals(View.GONE, openPage("place-old-church").findViewById(R.id.imgMissingResources).getVisibility());
        assertEquals(View.VISIBLE, openPage("place-visitor-centre").findViewById(R.id.imgMissingResources).getVisibility());
    }

    @Test
    public void failedUpdateOrDownloadKeepsTheSyncedSections() throws Exception
    {
        // The server is down before the picker is built, so the download fails at the update step.
        cms.server.setDown(true);
        PartialSyncActivity sync = Robolectric.buildActivity(PartialSyncActivity.class).setup().get();
        section(sync, 1).setChecked(true);
        AlertDialog dialog = download(sync);
        assertEquals("There was a problem communicating with the server.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestCms.waitFor(() -> true);
        // Once the error is dismissed, the download button must be enabled again so the user can
        // retry.
        assertTrue(sync.findViewById(R.id.btnPartialSyncDownload).isEnabled());

        cms.server.setDown(false);
        // With the server back but one file of the chosen section deleted, the download cannot
        // complete and the missing-assets intro is shown.
        assertTrue(new File(cms.dir, "files/old-church.png").delete());
        dialog = download(sync);
        assertEquals(Theme.getInstance().getString("modules.updater.intro_missing_assets"), shadowOf(dialog).getMessage().toString());
        // Neither failure recorded the section as synced.
        assertTrue(new AppPreferences(ctx).getPartialSyncSections().isEmpty());
    }

    private static CheckBox section(Activity sync, int index)
    {
        // The checkboxes are the direct children of the sections layout, in section order, so
        // index must be in range.
        return (CheckBox) ((ViewGroup) sync.findViewById(R.id.lytPartialSyncSections)).getChildAt(index);
    }

    private static AlertDialog download(Activity sync) throws Exception
    {
        // Clears earlier dialogs, so the dialog awaited is the one this click produces.
        ShadowAlertDialog.reset();
        sync.findViewById(R.id.btnPartialSyncDownload).performClick();
        return TestCms.waitForDialog();
    }

    private Activity openPage(String id)
    {
        // Bundles are cached, so the cache is cleared to make the new page read what is on disk
        // now.
        LanbeTroBundleManager.clearCache();
        Intent intent = new Intent(ctx, RichContentActivity.class).putExtra(RichContentFragment.EXTRA_PAGE_ID, id);
        return Robolectric.buildActivity(RichContentActivity.class, intent).setup().get();
    }
}
