/*
 * Robolectric tests of how LanbeTroMessagingService handles a push message, depending on whether
 * MainActivity is open. setUp resets the shared broadcast manager and creates one service per
 * test. receive hands that service a message titled "News" whose only data entry is "url", then
 * drains the main looper. view checks that the newest dialog shows the body and presses its View
 * button. With the activity open, each message becomes a dialog and no notification is posted.
 * With no activity, notification 4000 is posted, and its content intent leads through MainActivity
 * to the linked place.
 */
package uk.co.lanbetro.core.notifications;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.location.LocationTest.texts;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
    private Application app;
    private LanbeTroMessagingService service;
    /**
     * Set only by tests that build MainActivity; tearDown winds it down when it is non-null, so
     * its receivers do not leak into the next test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        // Screens other test classes left open keep their receivers in the static broadcast manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null target is allowed because the field is static; clearing it drops the old manager
        // together with every receiver it held.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The service is only created, never started with a command; the tests call
        // onMessageReceived on it directly.
        service = Robolectric.buildService(LanbeTroMessagingService.class).create().get();
    }

    @After
    public void tearDown()
    {
        if (controller != null) {
            // Steps the activity down through pause, stop and destroy in lifecycle order, so it
            // ends destroyed before the next test.
            controller.pause().stop().destroy();
        }
    }

    private void receive(String body, String url)
    {
        // singletonMap accepts a null value, which the third case of the first test uses to send a
        // message with no link.
        service.onMessageReceived(new RemoteMessage("cms", Collections.singletonMap("url", url), new RemoteMessage.Notification("News", body)));
        // Idling runs work posted to the main thread, such as showing the dialog, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void view(MainActivity activity, String body)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(body));
        // Clearing the queue first means getNextStartedActivity afterwards sees only what the
        // button click started.
        shadowOf(activity).clearNextStartedActivities();
        // button1 is the dialog's positive button, here the View action.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageWhileAppIsOpenShowsDialogWhoseViewRoutesTheUrl()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        receive("The ferry is late", "http://example.org/ferry");
        view(activity, "The ferry is late");
        // An http link opens in the FinestWebView activity.
        assertEquals(FinestWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        receive("New trails", "wt://trails");
        view(activity, "New trails");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrailsListFragment);

        // with no link View opens nothing and the screen stays
        receive("Ferry cancelled", null);
        view(activity, "Ferry cancelled");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrailsListFragment);

        // None of the three messages posted a notification, because each one arrived while the
        // activity was open.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void messageWhileAppIsClosedPostsNotificationThatRoutesTheUrl()
    {
        // No activity exists in this test, so the service falls back to posting a notification.
        receive("Visit the church", "wt://place/place-old-church");

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4000);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visit the church", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class, opens).setup();
        Intent place = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("place-old-church", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        // the location service's "Show app" just opens the app, whatever message came before
        ServiceController<LocationService> locationService = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Notification running = shadowOf(locationService.get()).getLastForegroundNotification();
        // The first action on the foreground notification carries no URL extra, so opening the app
        // from it never replays an earlier push link.
        assertFalse(shadowOf(running.actions[0].actionIntent).getSavedIntent().hasExtra("URL"));
        locationService.destroy();
    }
}
