package uk.co.lanbetro.core.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsFragment;
import uk.co.lanbetro.core.modules.trails.TrailsListActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Null unless a test starts it, so stop only acts when it was set.
     */
    private TestCms cms;

    @Before
    public void grantPermissions()
    {
        // Granted before every test, so the screens' permission checks find these permissions
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stop()
    {
        if (cms != null) {
            cms.stop();
        }
    }

    @Test
    public void launcherShowsOnboardingOnTheFirstRunAndTheMainScreenAfterIt() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher activity must be onboarding, not the main screen.
        assertEquals(OnboardingActivity.class.getName(), launcher.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, launcher).setup().get();
        assertFalse(onboarding.isFinishing());

        // Onboarding with the content download optional ends on the main screen
        JSONObject theme = new JSONObject(AssetReader.readFileAsString(context, "app.json"));
        // The shipped app.json is edited in memory and applied to Theme before the pages are
        // clicked, so the asset file itself is unchanged.
        theme.getJSONObject("modules").getJSONObject("onboarding").put("content_download_optional", true);
        Theme.getInstance().configureFromString(theme.toString());
        for (int page = 0; page < 4; page++) { // welcome, location, storage, ready
            onboarding.findViewById(R.id.btnPrimary).performClick();
        }
        // The last click must start MainActivity from onboarding.
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());

        // Only create() is run. A second launch must finish onboarding at once and forward to the
        // main screen, which shows that completing onboarding is remembered.
        ActivityController<OnboardingActivity> next = Robolectric.buildActivity(OnboardingActivity.class, launcher).create();
        assertTrue(next.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(next.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheDefaultModuleOfTheShippedAppJson()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // With no CMS content, the main screen shows the default module of the shipped
        // configuration, here the home fragment titled Home.
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(HomeScreenFragment.class, screen(main).getClass());
        assertEquals("Home", main.getTitle().toString());
    }

    @Test
    public void drawerHoldsEachModuleAndPageAndEachOpensItsScreen() throws Exception
    {
        cms = TestCms.start(false);
        cms.installContent();
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        // Every top-level item must have a submenu here. Items of all sections are flattened in
        // drawer order.
        for (int i = 0; i < menu.size(); i++) {
            for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                items.add(menu.getItem(i).getSubMenu().getItem(j));
            }
        }
        List<String> opened = new ArrayList<>();
        for (MenuItem item : items) {
            // The fragment shown before the tap is kept, so a change of screen is found by
            // identity.
            Fragment before = screen(main);
            // Cleared so that the latest dialog can only come from this item.
            ShadowAlertDialog.reset();
            menu.performIdentifierAction(item.getItemId(), 0);
            // Idling runs the fragment transaction and any other work the tap posted before the
            // screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            // An item with an action (the quiz) shows a dialog over the screen
            opened.add(item.getTitle() + ": " + (screen(main) != before ? screen(main).getClass().getSimpleName()
                    : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        }
        // The order follows the drawer. Update content appears twice, so two items lead to the
        // same screen class.
        assertEquals(Arrays.asList("Home: HomeScreenFragment", "Places: PlacesListFragment", "History: PlacesListFragment",
                "Map: OnlineMapFragment", "Destinations: DestinationSelectorFragment", "Trails: TrailCardsFragment",
                "Categories: TagsListFragment", "Badges: BadgeGroupsFragment", "Surveys: SurveysListFragment",
                "Ask an expert: ExpertIntroFragment", "Souvenir photo: SouvenirTakePhotoFragment", "Update content: UpdaterFragment",
                "Rewards: RewardsFragment", "Treasure hunt: TreasureHuntFragment", "Quiz: Countryside quiz",
                "Noticeboard: NoticeboardFragment", "About: RichContentFragment", "FAQs: RichContentFragment",
                "Settings: SettingsFragment", "Update content: UpdaterFragment"), opened);
    }

    @Test
    public void wtLinksOpenTheirScreens() throws Exception
    {
        cms = TestCms.start(false);
        cms.installContent();
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        List<String> opened = new ArrayList<>();
        for (String link : new String[] {"wt://trail/trail1", "wt://trails/all", "wt://page/page-about", "wt://place/place-old-church",
                "wt://reward/1", "wt://badges/all", "wt://survey/survey1", "wt://settings", "wt://feedback", "wt://trails", "wt://tours",
                "wt://trail", "wt://map", "wt://place", "wt://badge", "wt://rewards", "wt://hunt/hunt1", "wt://souvenir/frame2"}) {
            // handleUrl must return true for each link, and the link itself is the failure
            // message.
            assertTrue(link, IntentBuilderKt.handleUrl(main, link, null));
            shadowOf(Looper.getMainLooper()).idle();
            // A link either starts an activity, which is then built and named, or swaps the main
            // screen's fragment. getNextStartedActivity takes the intent off the queue, so it
            // cannot carry over to the next link.
            Intent started = shadowOf(main).getNextStartedActivity();
            opened.add(link + " " + (started != null ? start(started) : screen(main)).getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("wt://trail/trail1 TrailInfoActivity", "wt://trails/all TrailsListActivity",
                "wt://page/page-about RichContentActivity", "wt://place/place-old-church PlaceActivity",
                "wt://reward/1 RewardDescriptionActivity", "wt://badges/all BadgeGroupsActivity", "wt://survey/survey1 SurveyActivity",
                "wt://settings SettingsFragment", "wt://feedback ExpertIntroFragment", "wt://trails TrailsListFragment",
                "wt://tours ContentThemeSelectorFragment", "wt://trail TrailsListFragment", "wt://map OnlineMapFragment",
                "wt://place PlacesListFragment", "wt://badge BadgeGroupsFragment", "wt://rewards RewardsFragment",
                "wt://hunt/hunt1 TreasureHuntFragment", "wt://souvenir/frame2 SouvenirTakePhotoFragment"), opened);

        // From any other screen a module link goes to a new main screen that routes it
        Activity other = start(new Intent(main, TrailsListActivity.class));
        assertTrue(IntentBuilderKt.handleUrl(other, "wt://rewards", null));
        // The intent the other activity starts must be for MainActivity, which routes the link
        // when it starts and ends on the rewards fragment.
        MainActivity routed = start(shadowOf(other).getNextStartedActivity());
        assertEquals(RewardsFragment.class, screen(routed).getClass());
    }

    /**
     * Builds the activity class named by the intent's component through reflection, runs it
     * through setup (create, start, resume) and idles the main looper. The unchecked cast relies
     * on the caller's T matching that class, and a class that cannot be found fails the test as an
     * AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent)
    {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment screen(FragmentActivity activity)
    {
        // Returns the fragment currently in the content frame, or null when none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
