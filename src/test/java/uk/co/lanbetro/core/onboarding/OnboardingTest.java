/*
 * Robolectric tests of OnboardingActivity's page flow: welcome, location, storage and ready. Each
 * test runs against a TestCms that setUp starts and tearDown stops. The helpers read the heading,
 * find the primary button and look up localised strings through Localiser. answer plays the system
 * permission dialog: it checks the request the activity started, grants the permission and
 * delivers the result. The first test starts with no permissions and checks that each permission
 * page moves on only once it is answered, ending at PartialSyncActivity. The second grants
 * everything up front and runs under a French locale with theme flags that change the page dots,
 * the distance unit and the final step.
 */
package uk.co.lanbetro.core.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(false);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void firstRunAsksForEachPermissionAndMovesOnWhenItIsAnswered() throws Exception
    {
        // With partial sync on, the last page leads to PartialSyncActivity, as checked at the end
        // of this test.
        cms.setTheme("modules.partial_sync.enabled", true);
        // a screen left before the end keeps no receiver
        int receivers = TestCms.receivers("BROADCAST_PERMISSION_CHANGED");
        Robolectric.buildActivity(OnboardingActivity.class).setup().destroy();
        // The receiver count must be back to its earlier value, so destroying a screen before the
        // flow finishes unregisters what it registered.
        assertEquals(receivers, TestCms.receivers("BROADCAST_PERMISSION_CHANGED"));

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(text("Onboarding.Welcome.Title"), heading(activity));
        // The page dots are GONE on the welcome page; they become visible from the location page
        // on.
        assertEquals(View.GONE, activity.findViewById(R.id.pageControl).getVisibility());
        primary(activity).performClick();

        // Location page: the dots show with the first lit, the info button opens its URL
        assertEquals(text("Onboarding.Location.Title"), heading(activity));
        assertEquals(text("Onboarding.Location.Button"), primary(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageControl).getVisibility());
        activity.findViewById(R.id.btnSecondary).performClick();
        // The info button opens a web view on the CMS base URL with "/location-info" appended.
        assertEquals(cms.server.getBaseUrl() + "/location-info", shadowOf(activity).getNextStartedActivity().getStringExtra("com.thefinestartist.finestwebview.URL"));

        // The page waits for the answer to the permission request
        primary(activity).performClick();
        // Pressing the button only starts the permission request; the heading stays until answer
        // delivers the result.
        assertEquals(text("Onboarding.Location.Title"), heading(activity));
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(text("Onboarding.Storage.Title"), heading(activity));
        assertEquals(text("Onboarding.Storage.Button"), primary(activity).getText().toString());
        primary(activity).performClick();
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(text("Onboarding.Ready.Title"), heading(activity));

        primary(activity).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartialSyncActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("FIRST_TIME", false));
        // The ready page passes FIRST_TIME as true and a page count of 3 to the sync screen.
        assertEquals(3, next.getIntExtra("NUM_ONBOARDING_PAGES", 0));
    }

    @Test
    public void themeSetsTheDotsTheDistanceUnitAndTheDownloadStep() throws Exception
    {
        // With every permission granted in advance, neither permission page starts a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cms.setTheme("modules.onboarding.hide_paging", true);
        cms.setTheme("modules.places.default_metric", false);
        cms.setTheme("modules.onboarding.content_download_optional", true);
        // The default locale is saved so that the finally block can restore it and reset
        // Localiser, keeping this test's French strings out of later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            Localiser.INSTANCE.setupCurrentLanguageFromSystem(app);
            OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            assertEquals("miles", PreferenceManager.getDefaultSharedPreferences(app).getString(text("pref_distance_units"), null));

            // Permissions already given: the page says so and its button only moves on
            primary(activity).performClick();
            assertEquals(text("Onboarding.Location.AltBody"), ((TextView) activity.findViewById(R.id.txtBody)).getText().toString());
            // hide_paging leaves the dots INVISIBLE rather than GONE, so the layout keeps their
            // space.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.pageControl).getVisibility());
            primary(activity).performClick();
            // The first of these two clicks leaves the location page and the second leaves the
            // storage page; neither starts a request.
            primary(activity).performClick();
            assertEquals(text("Onboarding.Ready.Title"), heading(activity));

            // The download is optional only in the default language
            primary(activity).performClick();
            // Under a non-default locale the download is not optional, so the flow still goes to
            // UpdaterActivity.
            assertEquals(UpdaterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Locale.setDefault(locale);
            Localiser.INSTANCE.setupCurrentLanguageFromSystem(app);
        }
    }

    /** The user grants the permission the system dialog (the last started activity) asks for. */
    private void answer(OnboardingActivity activity, String permission)
    {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Only the first requested name is checked, so each page must ask for its permission
        // first.
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The permission is granted before the result arrives, so the activity's own check sees it
        // when it handles the result.
        shadowOf(app).grantPermissions(permission);
        // Delivers the grant as the result of the request intent, with matching names and results
        // arrays, the same way the system dialog reports it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // The activity may post the page change, so the looper is drained before the caller reads
        // the heading.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button primary(OnboardingActivity activity)
    {
        return activity.findViewById(R.id.btnPrimary);
    }

    private static String heading(OnboardingActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.txtHeading)).getText().toString();
    }

    private static String text(String id)
    {
        return Localiser.INSTANCE.stringForIdentifier(id);
    }
}
