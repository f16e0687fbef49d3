package uk.co.lanbetro.core.treasurehunt;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity;
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.beacons.BeaconsTest.feed;
import static uk.co.lanbetro.core.beacons.BeaconsTest.startBeaconManager;
import static uk.co.lanbetro.core.location.LocationTest.texts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class TreasureHuntTest
{
    private TestCms cms;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(false);
        cms.installContent();
        startBeaconManager();
        // setup() takes the activity through create, start and resume. tearDown reverses this with
        // pause, stop and destroy before stopping the server.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test begins on the hunt screen, which shows its intro on the first visit.
        openHunt();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        cms.stop();
    }

    private void openHunt()
    {
        IntentBuilderKt.handleUrl(activity, "wt://hunt/hunt1", null);
        // Idling the main looper runs the work the link posts, so the hunt views exist when this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View item(int position)
    {
        RecyclerView grid = activity.findViewById(R.id.llt_treasure_items);
        // Measuring and laying out at 1080 by 1920 makes the grid create its row views, so
        // getChildAt can return one. The argument is a child index among the laid-out rows.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    private boolean locked(int position)
    {
        // A visible padlock is what the tests treat as locked.
        return item(position).findViewById(R.id.img_padlock).getVisibility() == View.VISIBLE;
    }

    private Intent tap(int position)
    {
        // Clearing the queue first means a null return shows the click started nothing.
        shadowOf(activity).clearNextStartedActivities();
        item(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickLatestDialog(int button)
    {
        // The button is found by view id in the latest dialog, for example android.R.id.button1,
        // the positive button of an alert.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsUnlockNearTheirBeaconsAndEarnTheReward()
    {
        // Dismissing the intro shows the item grid.
        activity.findViewById(R.id.btn_dismiss).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llt_treasure_items).getVisibility());
        assertTrue(locked(0));
        assertTrue(locked(1));

        // Out of range, the tap starts nothing and a dialog asks the user to walk closer.
        assertNull(tap(0));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Walk closer to this item to unlock it."));

        // After feed reports beacon 2, the first item opens the old church page.
        feed(2, -50);
        Intent church = tap(0);
        assertEquals(PlaceActivity.class.getName(), church.getComponent().getClassName());
        assertEquals("place-old-church", church.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
        // The padlock clears only after six seconds on the looper clock, so the check waits for
        // it. The second item stays locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(locked(0));
        assertTrue(locked(1));

        feed(3, -50);
        // tapped just after a data refresh, before the next layout
        View hide = item(1);
        ((RecyclerView) activity.findViewById(R.id.llt_treasure_items)).getAdapter().notifyDataSetChanged();
        // The click lands on a row view taken before notifyDataSetChanged, and it must still open
        // the bird hide page.
        hide.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("place-bird-hide", shadowOf(activity).getNextStartedActivity().getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        // back from the item's page
        controller.pause().resume();
        // Pausing and resuming with both items found grants reward2 and shows the hunt-complete
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        RewardBundle rewards = (RewardBundle) LanbeTroBundleManager.getBundle(activity, "rewards", RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);
        assertTrue(rewards.isRewardAvailable("reward2"));
        Dialog complete = ShadowDialog.getLatestDialog();
        assertTrue(texts(complete.getWindow().getDecorView()).contains("Hunt complete"));
        // Cleared so the intent read after the positive button is the reward screen.
        shadowOf(activity).clearNextStartedActivities();
        clickLatestDialog(android.R.id.button1);
        Intent reward = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardDescriptionActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("reward2", reward.getStringExtra(RewardDescriptionFragment.EXTRA_REWARD_ID));
    }

    @Test
    public void introShowsOnceAndResetLocksItems()
    {
        // On the first visit the intro is shown and the item grid is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llt_treasure_intro).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llt_treasure_items).getVisibility());
        feed(2, -50);
        activity.findViewById(R.id.btn_dismiss).performClick();
        // The intent is not needed here. The tap in range plus the six-second wait unlocks item 0.
        tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(locked(0));

        // Opening the hunt again skips the intro and keeps item 0 unlocked.
        openHunt();
        assertEquals(View.GONE, activity.findViewById(R.id.llt_treasure_intro).getVisibility());
        assertFalse(locked(0));

        // Reset asks for confirmation. Pressing button1 confirms it and locks item 0 again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reset));
        shadowOf(Looper.getMainLooper()).idle();
        clickLatestDialog(android.R.id.button1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locked(0));
    }
}
