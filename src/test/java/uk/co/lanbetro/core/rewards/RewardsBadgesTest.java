package uk.co.lanbetro.core.rewards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.StoreTrailCheckinStatus;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static uk.co.lanbetro.core.mapping.MapUi.*;

/** The rewards a completed trail makes available, the badge groups with the badges earned, and the tags list. */
@RunWith(RobolectricTestRunner.class)
public class RewardsBadgesTest
{
    /**
     * The application context, used both for the TrailCompletionManager and for the intents to the
     * place screen.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        // Content is installed before each test, so the screens find their trails, places and
        // badge groups.
        cms = TestCms.start(false);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    private static String text(View row, int id)
    {
        // Throws ClassCastException if the id in the row is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void completingATrailMakesItsRewardAvailable()
    {
        MainActivity main = main();
        drawer(main, "Rewards");
        RecyclerView list = main.findViewById(R.id.trails_list);
        assertEquals("Harbour walker", text(row(list, 0), R.id.trails_row_title));
        assertEquals("Treasure hunter", text(row(list, 1), R.id.trails_row_title));
        // A dimmed row stands for a trail not yet complete, and tapping it starts no screen.
        assertTrue(row(list, 0).getAlpha() < 1f);
        tapRow(list, 0);
        assertNull(started(main));

        // Checking in at each of the three places of trail1 completes it; the third check-in is
        // the one that returns TRAIL_COMPLETE.
        TrailCompletionManager trails = new TrailCompletionManager(ctx);
        trails.storeTrailCheckin("place-visitor-centre", "trail1");
        trails.storeTrailCheckin("place-old-church", "trail1");
        assertEquals(StoreTrailCheckinStatus.TRAIL_COMPLETE, trails.storeTrailCheckin("place-bird-hide", "trail1"));

        assertTrue(IntentBuilderKt.handleUrl(main, "wt://rewards", null));
        idle();
        list = main.findViewById(R.id.trails_list);
        // The completed trail's row is now fully opaque, while the second trail stays dimmed.
        assertEquals(1f, row(list, 0).getAlpha(), 0f);
        assertTrue(row(list, 1).getAlpha() < 1f);
        tapRow(list, 0);
        Intent next = started(main);
        assertEquals(RewardDescriptionActivity.class.getName(), screen(next));

        // The started intent builds the reward activity, so the extras it carries reach that
        // screen.
        RewardDescriptionActivity reward = Robolectric.buildActivity(RewardDescriptionActivity.class, next).setup().get();
        idle();
        assertEquals("Harbour walker", reward.getTitle().toString());
        assertEquals("HARBOUR10", ((TextView) reward.findViewById(R.id.reward_code)).getText().toString());
        assertEquals("Show this code at the till.", ((TextView) reward.findViewById(R.id.reward_usage)).getText().toString());
    }

    @Test
    public void badgeGroupsShowTheBadgesEarnedAndTagsCountTheirPlaces() throws Exception
    {
        MainActivity main = main();
        drawer(main, "Badges");
        RecyclerView list = main.findViewById(R.id.trails_list);
        assertEquals("history", text(row(list, 0), R.id.trails_row_title));
        // The detail shows badges earned out of the group's badges, here none of two.
        assertEquals("0 / 2", text(row(list, 0), R.id.trails_row_detail));

        // A check-in at the old church earns its badge in both of its groups
        cms.setTheme("modules.page.allow_check_in_if_not_at_place", true);
        // The theme flag above lets the check-in happen without being at the place.
        Intent intent = new Intent(ctx, PlaceActivity.class).putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", "place-old-church");
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, intent).setup().get();
        idle();
        // The share action on the place screen is the step that checks in here, as the counts
        // below show: the old church now counts in both history and nature.
        menu(place, R.id.action_share);

        assertTrue(IntentBuilderKt.handleUrl(main, "wt://badges", null));
        idle();
        list = main.findViewById(R.id.trails_list);
        assertEquals("1 / 2", text(row(list, 0), R.id.trails_row_detail));
        assertEquals("nature", text(row(list, 1), R.id.trails_row_title));
        assertEquals("1 / 2", text(row(list, 1), R.id.trails_row_detail));
        tapRow(list, 0);
        // The group's dialog lists its places with a circle for a badge not earned and a tick for
        // one earned.
        assertEquals("○ Visitor centre\n✓ Old church",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        drawer(main, "Categories");
        list = main.findViewById(R.id.trails_list);
        // Categories uses the same list id but rows with other views; each tag shows its count of
        // places, two for each of the first two tags.
        assertEquals("history", text(row(list, 0), R.id.item_name));
        assertEquals("2 places", text(row(list, 0), R.id.item_details));
        assertEquals("2 places", text(row(list, 1), R.id.item_details));
    }
}
