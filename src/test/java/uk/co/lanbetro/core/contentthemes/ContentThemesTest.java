/*
 * Drives the content theme (tour) flow on a TestCms. It enables the module in the theme, installs
 * content, picks the only tour on the selector screen, then limits drawer modules to particular
 * tours. Theme settings are written through cms.setTheme and read back through Theme.getInstance.
 * The tour id stored by the selector decides which drawer entries MainActivity opens. The open
 * helper finds a drawer entry by its title, runs its action and settles the main looper.
 */
package uk.co.lanbetro.core.contentthemes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentThemesTest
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
    public void tourChosenFromTheCmsIsKeptAndOnlyItsDrawerEntriesOpen() throws Exception
    {
        // Turns on the content theme module in the served theme before the content is installed.
        cms.setTheme("modules.content_theme.enabled", true);
        cms.installContent();
        Activity selector = Robolectric.buildActivity(ContentThemeSelectorActivity.class).setup().get();
        ViewGroup tours = selector.findViewById(R.id.lytContentThemes);
        // The served content holds exactly one tour, and its title and image are both shown.
        assertEquals(1, tours.getChildCount());
        assertEquals("Heritage tour", ((TextView) tours.getChildAt(0).findViewById(R.id.txtContentThemeTitle)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) tours.getChildAt(0).findViewById(R.id.imgContentTheme)).getDrawable()).getBitmap());
        // Tapping the tour stores its id as the selected one and starts MainActivity.
        tours.getChildAt(0).performClick();
        assertEquals("theme1", LanbeTroBundleManager.getSelectedContentThemeId(app));
        assertEquals(MainActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());

        // Rewards are for another tour, badges for this one
        JSONArray modules = new JSONArray(Theme.getInstance().getList("menu.modules", JSONObject.class));
        // Edits the menu module list in place: rewards is limited to theme2 with a message, and
        // badges to theme1.
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            if (module.getString("module").equals("rewards")) {
                module.put("config", new JSONObject().put("content_themes", new JSONArray().put("theme2"))
                        .put("unavailable_message", "Rewards come with the coast tour."));
            } else if (module.getString("module").equals("badges")) {
                module.put("config", new JSONObject().put("content_themes", new JSONArray().put("theme1")));
            }
        }
        cms.setTheme("menu.modules", modules);
        ((BaseApplication) app).setUpdateCheckRun(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears earlier dialogs so that getLatestDialog returns the one raised by the drawer tap.
        ShadowAlertDialog.reset();
        open(main, "Rewards");
        // With theme1 selected, rewards shows its unavailable_message and the content frame stays
        // on the home screen.
        assertEquals("Rewards come with the coast tour.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(HomeScreenFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        // Badges lists theme1, so it opens normally.
        open(main, "Badges");
        assertEquals(BadgeGroupsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    /**
     * Looks only inside sub-menus and runs the action of every entry whose title matches. Idling
     * the main looper afterwards lets fragment changes and dialogs take effect before the
     * assertions.
     */
    private static void open(MainActivity main, String title)
    {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            // The null check is part of the loop condition, so top-level items without a sub-menu
            // are skipped.
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals(title)) {
                    menu.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
