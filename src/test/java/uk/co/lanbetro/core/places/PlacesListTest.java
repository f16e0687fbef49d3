/*
 * Robolectric tests of the places list shown in MainActivity. They cover the sort item that cycles
 * through distance, name and route, distance labels that follow the location, opening a place, the
 * drawer's badge-group lists, and the section filter that partial sync enables. rows reads the
 * titles from the list adapter and, if asked, each row's distance text; shows reads whether a menu
 * item is visible. Each test starts its own TestCms and stops it afterwards.
 */
package uk.co.lanbetro.core.places;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.places.Screens.*;

@RunWith(RobolectricTestRunner.class)
public class PlacesListTest
{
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

    /** The rows shown: each place's title, and with distances its detail line. */
    private static List<String> rows(MainActivity main, boolean distances)
    {
        ListView list = main.findViewById(R.id.elementList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row, so the detail
            // text matches item i.
            TextView detail = list.getAdapter().getView(i, null, list).findViewById(R.id.places_item_detail);
            // With distances the entry reads like "Old church 220 m"; without them it is the title
            // alone.
            rows.add(((PageBundle) list.getAdapter().getItem(i)).getTitle() + (distances ? " " + detail.getText() : ""));
        }
        return rows;
    }

    private static boolean shows(MainActivity main, int menuId)
    {
        return menuItem(main, menuId).isVisible();
    }

    @Test
    public void listSortsByDistanceOrNameAndOpensAPlace() throws Exception
    {
        cms.installContent();
        LocationManager lm = gps();
        moveTo(lm, VISITOR_CENTRE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickDrawer(main, "Places");
        assertEquals("All places", main.getTitle().toString());
        // Standing at the visitor centre, the rows are in ascending distance: 0, 220 and 480 m.
        assertEquals(Arrays.asList("Visitor centre 0 m", "Old church 220 m", "Bird hide 480 m"), rows(main, true));
        assertTrue(shows(main, R.id.action_sort_distance));
        // Only the sort item for the current order is visible; pressing it switches to the next
        // order.
        assertFalse(shows(main, R.id.action_sort_abc));

        // The sort item cycles distance, name, route
        clickMenu(main, R.id.action_sort_distance);
        // Pressing the distance item switches to name order and shows a toast naming the new sort.
        assertEquals(Arrays.asList("Bird hide", "Old church", "Visitor centre"), rows(main, false));
        assertEquals(main.getString(R.string.menu_sort_abc), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(main, R.id.action_sort_abc));
        clickMenu(main, R.id.action_sort_abc);
        assertTrue(shows(main, R.id.action_sort_route));
        clickMenu(main, R.id.action_sort_route);
        assertTrue(shows(main, R.id.action_sort_distance));
        assertEquals(Arrays.asList("Visitor centre", "Old church", "Bird hide"), rows(main, false));

        // Distances follow the location
        moveTo(lm, BIRD_HIDE);
        // Moving updates the distances, but the rows keep route order.
        assertEquals(Arrays.asList("Visitor centre 480 m", "Old church 262 m", "Bird hide 0 m"), rows(main, true));

        // Row 1 in route order is the old church.
        shadowOf((ListView) main.findViewById(R.id.elementList)).performItemClick(1);
        Intent next = started(main);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));

        // The drawer entry with badges lists only their places
        clickDrawer(main, "History");
        assertEquals("History", main.getTitle().toString());
        // Only places carrying the History badge group are listed.
        assertEquals(Arrays.asList("Old church", "Visitor centre"), rows(main, false));
    }

    @Test
    public void distanceSortWithoutAFixLeavesThePlacesUnsorted() throws Exception
    {
        cms.setTheme("modules.places.sort_by", new JSONArray().put("dist"));
        cms.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickDrawer(main, "Places");
        // Without a fix the order is not defined, so the rows are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Bird hide", "Old church", "Visitor centre")), new HashSet<>(rows(main, false)));
        // The distance item is hidden when there is no fix to sort by.
        assertFalse(shows(main, R.id.action_sort_distance));
    }

    @Test
    public void markersAreLeftOutAndSectionsFilterWithPartialSync() throws Exception
    {
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        cms.setTheme("modules.partial_sync.enabled", true);
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        TestCms.waitForDialog();
        // The download stores four place bundles, but the list below shows only three, because
        // markers are left out.
        assertEquals(4, LanbeTroBundleManager.getBundles(RuntimeEnvironment.getApplication(), "PageBundles", "place", PageBundle.class).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickDrawer(main, "Places");
        assertEquals(Arrays.asList("Bird hide", "Old church", "Visitor centre"), rows(main, false));
        assertTrue(shows(main, R.id.action_section_filter));

        ShadowAlertDialog.reset();
        clickMenu(main, R.id.action_section_filter);
        AlertDialog sections = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the section "Start to middle", which contains only the visitor centre.
        shadowOf(sections).clickOnItem(0);
        idle();
        assertEquals("Start to middle", main.getTitle().toString());
        assertEquals(Arrays.asList("Visitor centre"), rows(main, false));
        shadowOf((ListView) main.findViewById(R.id.elementList)).performItemClick(0);
        assertEquals("place-visitor-centre", started(main).getStringExtra(RichContentFragment.EXTRA_PAGE_ID));

        ShadowAlertDialog.reset();
        clickMenu(main, R.id.action_section_filter);
        // The negative button clears the filter, bringing back the title "Places" and all three
        // rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Places", main.getTitle().toString());
        assertEquals(3, rows(main, false).size());

        cms.setTheme("modules.partial_sync.enabled", false);
        clickDrawer(main, "Places");
        // With partial sync turned off, the filter item no longer appears when Places is reopened.
        assertFalse(shows(main, R.id.action_section_filter));
    }
}
