package uk.co.lanbetro.core.onboarding;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.storage.StorageManager;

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
        cms.setTheme("modules.partial_sync.enabled", true);
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(text("Onboarding.Welcome.Title"), heading(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.pageControl).getVisibility());
        primary(activity).performClick();

        // Location page: the dots show with the first lit, the info button opens its URL
        assertEquals(text("Onboarding.Location.Title"), heading(activity));
        assertEquals(text("Onboarding.Location.Button"), primary(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pageControl).getVisibility());
        activity.findViewById(R.id.btnSecondary).performClick();
        assertEquals(cms.server.getBaseUrl() + "/location-info", shadowOf(activity).getNextStartedActivity().getStringExtra("com.thefinestartist.finestwebview.URL"));

        // The page waits for the answer to the permission request
        primary(activity).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(text("Onboarding.Location.Title"), heading(activity));
        answer(activity, LocationHelper.REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(text("Onboarding.Storage.Title"), heading(activity));

        primary(activity).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        answer(activity, StorageManager.PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(text("Onboarding.Ready.Title"), heading(activity));

        primary(activity).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartialSyncActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("FIRST_TIME", false));
        assertEquals(3, next.getIntExtra("NUM_ONBOARDING_PAGES", 0));
    }

    private void answer(OnboardingActivity activity, int requestCode, String... permissions)
    {
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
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
