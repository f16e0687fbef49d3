/*
 * Exercises the survey feature against a TestCms with its content installed. It covers the
 * drawer's survey list and its locked state, unlocking a survey by completing a trail, answering
 * and submitting one, and sends that fail. Firebase sign-in and writes are steered through
 * setSignInError, setWriteError and getDocuments, and saved progress is read back through
 * SurveyBundleManager. The helpers lay out RecyclerViews at a fixed size so that every row is
 * bound, find radio options by their text, and drain the main looper before reading dialogs. setUp
 * and tearDown bracket each test: content goes in first, and afterwards the CMS stops and injected
 * errors are cleared.
 */
package uk.co.lanbetro.core.survey;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.survey.SurveyActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageDecoderShadow.class)
public class SurveyTest
{
    /**
     * Started and filled in setUp, stopped in tearDown.
     */
    private TestCms cms;

    private static Context ctx()
    {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() throws Exception
    {
        // Both location permissions start granted so that no permission request comes between the
        // steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cms = TestCms.start(false);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        cms.stop();
        // The injected errors are static, so clearing them keeps a failure in one test from
        // reaching the next.
        FirebaseAuth.setSignInError(null);
        FirebaseFirestore.setWriteError(null);
    }

    @Test
    public void lockedSurveyOpensOnceItsTrailIsCompleted() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        openDrawerItem(main, "Surveys");
        // The list binds its rows only once laid out, so getChildAt(0) is the first survey.
        RecyclerView list = layOut(main.findViewById(R.id.rcvSurveys));
        View row = list.getChildAt(0);
        assertEquals("Harbour trail survey", text(row, R.id.txtSurveyName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgSurveyLocked).getVisibility());

        // While the trail is unfinished, a tap shows a dialog, and its positive button opens the
        // trail's info screen.
        row.performClick();
        AlertDialog locked = latestDialog();
        assertEquals("Finish the harbour trail to take this survey.", text(locked, android.R.id.message));
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(TrailInfoActivity.class.getName(), link.getComponent().getClassName());

        TrailCompletionManager trails = new TrailCompletionManager(ctx());
        // Completing trail1 means starting it and checking in at each of its three places.
        trails.startTrail("trail1");
        for (String place : new String[]{"place-visitor-centre", "place-old-church", "place-bird-hide"}) {
            trails.handleAutoCheckIn(ctx(), LanbeTroBundleManager.getBundle(ctx(), place, "PageBundles", null, PageBundle.class));
        }
        NotificationManager notifications = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification available = shadowOf(notifications).getNotification(3006);
        assertEquals("A survey is waiting", available.extras.getString(Notification.EXTRA_TITLE));
        Intent[] opens = shadowOf(available.contentIntent).getSavedIntents();
        // The survey intent must be the last of the intents saved in the notification's content
        // intent.
        assertSurveyIntent(opens[opens.length - 1]);

        // back on the list, the survey is open
        controller.pause().resume();
        list = layOut(list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imgSurveyLocked).getVisibility());
        list.getChildAt(0).performClick();
        assertSurveyIntent(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void answersAreKeptAndSent() throws Exception
    {
        ActivityController<SurveyActivity> screen = openSurvey();
        assertEquals("Harbour trail survey", screen.get().getTitle().toString());
        RecyclerView rows = layOut(screen.get().findViewById(R.id.rcvSurvey));
        // Question rows and option rows share one list; indexes 1 and 5 hold the two questions of
        // this content.
        assertEquals("How did you enjoy the trail?", text(rows.getChildAt(1), R.id.txtSurveyQuestion));
        assertEquals("Will you come back?", text(rows.getChildAt(5), R.id.txtSurveyQuestion));

        // With only one question answered, submitting shows the "answer every question" dialog,
        // and its negative button dismisses it.
        option(rows, "It was fine").performClick();
        submit(rows);
        AlertDialog missing = latestDialog();
        assertEquals("Please answer every question.", text(missing, android.R.id.message));
        missing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // the choice outlives the screen
        screen.pause().stop().destroy();
        screen = openSurvey();
        rows = layOut(screen.get().findViewById(R.id.rcvSurvey));
        assertTrue(option(rows, "It was fine").isChecked());

        // Options within a question exclude each other; the list is laid out again so the rebound
        // rows show the change.
        option(rows, "Very much").performClick();
        rows = layOut(rows);
        assertFalse(option(rows, "It was fine").isChecked());
        option(rows, "Yes").performClick();
        // Counted before sending, because the store may already hold documents; the new one lands
        // at index sent.
        int sent = FirebaseFirestore.getDocuments("survey1").size();
        submit(rows);
        AlertDialog confirm = latestDialog();
        assertEquals("You cannot change them afterwards.", text(confirm, android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<Map<String, Object>> documents = FirebaseFirestore.getDocuments("survey1");
        assertEquals(sent + 1, documents.size());
        Map<String, Object> answers = new HashMap<>();
        // Answers are stored as question id mapped to option value, for example q1 to "good", not
        // to the label shown.
        answers.put("q1", "good");
        answers.put("q2", "yes");
        assertEquals(answers, documents.get(sent));
        assertTrue(state().getSubmitted());

        AlertDialog thanks = latestDialog();
        assertEquals("Thank you for your answers.", text(thanks, android.R.id.message));
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The thank-you dialog's positive button routes to the trails screen through
        // EXTRA_ROUTE_URL.
        Intent trails = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("wt://trails", trails.getStringExtra(MainActivity.EXTRA_ROUTE_URL));
    }

    @Test
    public void sendFailuresShowTheError() throws Exception
    {
        RecyclerView rows = layOut(openSurvey().get().findViewById(R.id.rcvSurvey));
        option(rows, "Very much").performClick();
        option(rows, "No").performClick();
        int sent = FirebaseFirestore.getDocuments("survey1").size();

        FirebaseAuth.setSignInError(new Exception("offline"));
        // The first attempt fails at sign-in. The second, with sign-in cleared and a write error
        // set, fails at the write. Both show the same message and change neither the document
        // count nor the submitted flag.
        for (int attempt = 0; attempt < 2; attempt++) {
            submit(rows);
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Your answers could not be sent. Please try again later.", text(latestDialog(), android.R.id.message));
            FirebaseAuth.setSignInError(null);
            FirebaseFirestore.setWriteError(new Exception("denied"));
        }
        assertEquals(sent, FirebaseFirestore.getDocuments("survey1").size());
        assertFalse(state().getSubmitted());

        // an unknown survey shows nothing, and leaving it saves nothing
        Intent unknown = new Intent(ctx(), SurveyActivity.class).putExtra("SURVEY_ID", "survey9");
        // No assertion here: creating the screen for an unknown id and pausing it must simply not
        // throw.
        Robolectric.buildActivity(SurveyActivity.class, unknown).setup().pause();
    }

    private static ActivityController<SurveyActivity> openSurvey()
    {
        Intent intent = new Intent(ctx(), SurveyActivity.class).putExtra("SURVEY_ID", "survey1");
        ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void assertSurveyIntent(Intent intent)
    {
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("survey1", intent.getStringExtra("SURVEY_ID"));
    }

    private static uk.co.lanbetro.core.model.SurveyState state()
    {
        SurveyBundleManager surveys = new SurveyBundleManager(ctx());
        return surveys.retrieveSurveyState(ctx(), surveys.survey("survey1"));
    }

    public static void openDrawerItem(MainActivity activity, String title)
    {
        // Only items inside a submenu are searched, so an item placed directly in the top-level
        // menu is reported as missing.
        Menu menu = ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            for (int j = 0; section != null && j < section.size(); j++) {
                if (title.equals(String.valueOf(section.getItem(j).getTitle()))) {
                    menu.performIdentifierAction(section.getItem(j).getItemId(), 0);
                    idle();
                    return;
                }
            }
        }
        fail("No drawer item " + title);
    }

    private static RadioButton option(RecyclerView rows, String title)
    {
        // Only rows that are currently bound are children, so the list must be laid out first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof RadioButton && title.equals(((RadioButton) row).getText().toString())) {
                return (RadioButton) row;
            }
        }
        throw new AssertionError("No option " + title);
    }

    private static void submit(RecyclerView rows)
    {
        // The submit button sits in the last bound row.
        Button submit = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.btnSurveySubmit);
        submit.performClick();
        idle();
    }

    /** Lays the list out tall enough to show every row, as after scrolling through it. */
    public static RecyclerView layOut(RecyclerView list)
    {
        // idle first so that pending adapter changes are applied before measuring; at 720 by 5000
        // pixels the list binds every row of this content.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list;
    }

    private static AlertDialog latestDialog()
    {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Object parent, int id)
    {
        // The parent must be a View or a Dialog; anything else fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
