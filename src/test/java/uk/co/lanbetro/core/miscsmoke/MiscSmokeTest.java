package uk.co.lanbetro.core.miscsmoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.cms.*;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.*;
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorFragment;
import uk.co.lanbetro.core.modules.quiz.QuizContext;
import uk.co.lanbetro.core.modules.quiz.QuizController;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscSmokeTest {
    private HttpServer server;
    private Context ctx() { return RuntimeEnvironment.getApplication(); }

    @After public void stop() { if (server != null) server.stop(0); }

    private int serve(Map<String, String> routes) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, String> e : routes.entrySet()) {
            byte[] body = e.getValue().getBytes("UTF-8");
            server.createContext(e.getKey(), ex -> {
                ex.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2001 00:00:00 GMT");
                if (ex.getRequestMethod().equals("HEAD")) ex.sendResponseHeaders(200, -1);
                else { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); }
                ex.close();
            });
        }
        server.start();
        return server.getAddress().getPort();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20); }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return r;
    }

    private BundleFileManager fm() { return new BundleFileManager(ctx(), StorageManager.INSTANCE.getDir(ctx()).getAbsolutePath()); }

    @Test public void settings() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsFragment f = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx());
        Switch sw = f.getView().findViewById(R.id.swtAlertAtPlaces);
        assertTrue(sw.isChecked());
        sw.setChecked(false);
        assertFalse(prefs.getBoolean("pref_check_alert_at_places", true));
        assertNotNull(shadowOf(activity).getNextStoppedService());
        sw.setChecked(true);
        assertTrue(prefs.getBoolean("pref_check_alert_at_places", false));
        assertNotNull(shadowOf(activity).getNextStartedService());
        ((RadioButton) f.getView().findViewById(R.id.rdbMiles)).performClick();
        assertEquals("miles", prefs.getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), null));
    }

    @Test public void quiz() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuizContext c = new QuizContext(activity); c.load("quiz-1");
        assertFalse(c.isQuizStarted());
        new QuizController("quiz-1", activity).showIntro();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Countryside quiz", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        c = new QuizContext(activity); c.load("quiz-1");
        assertTrue(c.isQuizStarted());
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("LIST " + shadowOf(d).getTitle() + " " + Arrays.toString(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(0); idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Q " + shadowOf(d).getTitle());
        d.getListView().performItemClick(d.getListView(), 1, 1); idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("R " + shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("LIST2 " + shadowOf(d).getTitle() + " " + Arrays.toString(shadowOf(d).getItems()));
        c = new QuizContext(activity); c.load("quiz-1");
        assertEquals(1, c.score());
    }

    @Test public void contentThemes() {
        ContentThemeBundle t = new ContentThemeBundle(null, null, null); t.setBundleId("theme7"); t.setTitle("Tour seven"); t.setDescription("D"); t.setSubtitle("S"); t.setImage("0.jpg");
        TourBundleWriter w = new TourBundleWriter(fm()); w.language = "en"; w.writeBundle(t);
        LanbeTroBundleManager.clearCache();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContentThemeSelectorFragment f = new ContentThemeSelectorFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertTrue(texts(f.getView()).contains("Tour seven"));
        ((ViewGroup) f.getView().findViewById(R.id.lytContentThemes)).getChildAt(0).performClick();
        assertEquals("theme7", LanbeTroBundleManager.getSelectedContentThemeId(ctx()));
        assertEquals("uk.co.lanbetro.core.activities.base.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
