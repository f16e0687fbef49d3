/*
 * Tests the noticeboard reached from the main drawer. Items come from the test CMS's
 * noticeboard.json: news sits in tab 0 and events in tab 1, newest first. Items not yet started or
 * already ended are left out, and a tab with no items shows an empty text. openNoticeboard waits
 * until the first tab has items and lays the list out; titles and tap then read and touch the
 * laid-out children.
 */
package uk.co.lanbetro.core.noticeboard;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.survey.SurveyTest.layOut;
import static uk.co.lanbetro.core.survey.SurveyTest.openDrawerItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class NoticeboardTest
{
    private TestCms cms;
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        // Grants both location permissions before any activity starts, so screens under test find
        // them already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cms = TestCms.start(true);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void newsAndEventsShowInTheirTabsAndOpenTheirLinks() throws Exception
    {
        RecyclerView list = openNoticeboard();
        // With the default content, the news tab holds one item.
        assertEquals(List.of("Trail reopened"), titles(list));

        // The first row's link leads to a trail, so tapping it starts TrailInfoActivity.
        tap(list, 0);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailInfoActivity.class.getName(), link.getComponent().getClassName());

        selectTab(1);
        assertEquals(List.of("Guided bird walk"), titles(list));
    }

    @Test
    public void tabsShowCurrentItemsNewestFirstOrTheEmptyText() throws Exception
    {
        // Replaces the noticeboard content before the screen opens with four items: two past news
        // items out of date order, one dated far ahead, and an event that has already ended.
        cms.write("noticeboard.json", "["
                + "{\"type\": \"news\", \"title\": \"Older\", \"start\": \"2023-01-01 09:00:00\"},"
                + "{\"type\": \"news\", \"title\": \"Not yet\", \"start\": \"2099-01-01 09:00:00\"},"
                + "{\"type\": \"news\", \"title\": \"Newer\", \"start\": \"2024-01-01 09:00:00\"},"
                + "{\"type\": \"event\", \"title\": \"Over\", \"start\": \"2020-01-01 09:00:00\", \"end\": \"2020-01-02 09:00:00\"}]");
        RecyclerView list = openNoticeboard();
        // Newer sorts before Older, and Not yet is hidden because it has not started.
        assertEquals(List.of("Newer", "Older"), titles(list));

        selectTab(1);
        // The only event has ended, so the events adapter is empty and the empty layout shows its
        // text.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_empty).getVisibility());
        assertEquals("There are no events coming up.", ((TextView) main.findViewById(R.id.txt_empty)).getText().toString());
    }

    private RecyclerView openNoticeboard() throws Exception
    {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawerItem(main, "Noticeboard");
        RecyclerView list = main.findViewById(R.id.rcv_noticeboard_items);
        // Waits for the adapter to fill because content arrives asynchronously, so the first tab
        // needs at least one item.
        TestCms.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return layOut(list);
    }

    private void selectTab(int position)
    {
        ((TabLayout) main.findViewById(R.id.tabs_type_selector)).getTabAt(position).select();
        // Runs the main looper's pending tasks so the tab switch has updated the list before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(RecyclerView list)
    {
        // Lays the list out again because the adapter may have changed since the last layout. Only
        // laid-out children are read, so rows beyond the screen are not counted.
        layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtNoticeTitle)).getText().toString());
        }
        return titles;
    }

    private static void tap(RecyclerView list, int position)
    {
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // Touches 1 px inside the row's top-left corner, with an up 50 ms after the down. The list
        // must already be laid out, which openNoticeboard does.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
