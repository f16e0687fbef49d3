/*
 * Tests the location countdown notifier: alarms are set for departures in the next two hours while
 * the last fix is near the visitor centre. setUp picks a time zone where it is about noon now and
 * writes today's departure times into the theme through TestCms. scheduleNearTheCentre then starts
 * MainActivity with a fix near the centre and pauses it, which schedules the alarms. The tests
 * check the alarm times and the notification an alarm posts, and that both a far-away fix and
 * disabling the module cancel every alarm.
 */
package uk.co.lanbetro.core.alerts;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.location.LocationTest.enableGps;
import static uk.co.lanbetro.core.location.LocationTest.fix;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest
{
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000;

    private TestCms cms;
    private TimeZone savedZone;
    private ActivityController<MainActivity> controller;
    private LocationManager lm;
    private String today;

    @Before
    public void setUp() throws Exception
    {
        // A zone where it is now about noon, so the day's times below fall where they should
        savedZone = TimeZone.getDefault();
        // The offset moves local time to 12:00. For example, at 09:30 UTC the remainder is 9.5 h
        // and the offset is +2.5 h; at 20:00 UTC the remainder is 20 h and the offset is -8 h,
        // which also gives noon.
        long offset = 12 * HOUR - System.currentTimeMillis() % (24 * HOUR);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));

        cms = TestCms.start(false);
        // The lower-case English day name, such as "monday", is the key for today's times in the
        // theme.
        today = new SimpleDateFormat("EEEE", Locale.UK).format(new Date()).toLowerCase(Locale.UK);
        cms.setTheme("modules.location_countdown_notifier.times." + today, new JSONArray(Arrays.asList("11:00", "12:30", "13:00", "15:00")));
    }

    @After
    public void tearDown()
    {
        // The controller is null if a test failed before creating the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        cms.stop();
        // The default zone is JVM-wide, so it is restored for the tests that run afterwards.
        TimeZone.setDefault(savedZone);
    }

    /** Starts the main screen with a fix near the visitor centre and pauses it, which schedules the day's alarms. */
    private AlarmManager scheduleNearTheCentre()
    {
        Application app = RuntimeEnvironment.getApplication();
        lm = enableGps(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The fix is fed only after setup, so the activity's location request is already listening
        // for it.
        shadowOf(lm).simulateLocation(fix(58.981, -2.96));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing the activity is what schedules the alarms for the current fix.
        controller.pause();
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void alarmsFollowTheLastLocationAndPostNotification() throws Exception
    {
        AlarmManager am = scheduleNearTheCentre();

        // 12:30 and 13:00, 15 minutes before; 11:00 is past and 15:00 beyond the next two hours
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.UK);
        assertEquals("12:15", clock.format(new Date(alarms.get(0).getTriggerAtMs())));
        assertEquals("12:45", clock.format(new Date(alarms.get(1).getTriggerAtMs())));

        // Sending the PendingIntent does what the alarm firing at 12:15 would do.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown notification is looked up under id 10.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        assertEquals("Departure soon", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The next departure is at 12:30.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is where tapping the notification leads.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlaceActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("place-visitor-centre", opens.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        controller.resume();
        // Waiting 11 s lets the next fix through the location request's interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // This fix is far from the visitor centre, so on the next pause no alarm should remain.
        shadowOf(lm).simulateLocation(fix(59.2, -2.6));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void disablingTheModuleCancelsEveryAlarmOfABusyDay() throws Exception
    {
        JSONArray times = new JSONArray();
        // Minutes 20 to 85 in steps of 5 give 14 times: 20 becomes "12:20", 60 becomes "13:00" and
        // 85 becomes "13:25". All of them lie within the next two hours, so every one gets an
        // alarm.
        for (int minute = 20; minute < 90; minute += 5) {
            times.put(String.format(Locale.UK, "%d:%02d", 12 + minute / 60, minute % 60));
        }
        cms.setTheme("modules.location_countdown_notifier.times." + today, times);
        AlarmManager am = scheduleNearTheCentre();
        assertEquals(14, shadowOf(am).getScheduledAlarms().size());

        // Resuming and pausing again makes the activity reschedule with the module now disabled.
        cms.setTheme("modules.location_countdown_notifier.enabled", false);
        controller.resume().pause();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
