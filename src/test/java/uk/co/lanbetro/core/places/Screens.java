/*
 * Static helpers that the Robolectric tests call to act as a user: they drive the drawer, the
 * toolbar menu and WebView links, read which screen was started next, find page bundles and their
 * index.html, and feed simulated GPS fixes. Nearly every action ends by idling the main looper, so
 * posted work has run before the caller asserts. The fix helpers share one counter, which gives
 * each new location a later time than the one before. moveTo() takes the LocationManager that
 * gps() returns, after gps() has granted fine location and enabled the GPS provider.
 */
package uk.co.lanbetro.core.places;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of pages, places and the home screen do as a user: taps, links and GPS fixes. */
public final class Screens
{
    /**
     * Latitude and longitude pairs, read by fix() at index 0 and 1. The first three lie within a
     * few thousandths of a degree of each other, and FAR_AWAY lies well apart from them.
     */
    public static final double[] VISITOR_CENTRE = {58.981, -2.96};
    public static final double[] OLD_CHURCH = {58.9825, -2.9575};
    public static final double[] BIRD_HIDE = {58.984, -2.954};
    public static final double[] FAR_AWAY = {58.9, -3.2};

    /**
     * Counts the fixes made. It is only ever incremented, so the time offset that fix() adds grows
     * with each fix.
     */
    private static long sFixes;

    private Screens()
    {
    }

    public static void idle()
    {
        // Runs the tasks queued on the main looper that are due now, without moving the clock on,
        // so clicks and posted UI work finish before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity started, passing over permission requests. */
    public static Intent started(Activity activity)
    {
        Intent intent;
        // Robolectric records permission requests as started activities, so they are skipped and
        // the caller sees the real screen. The method returns null once the queue is empty, for
        // example when a tap started nothing.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    public static String screen(Intent intent)
    {
        // Assumes an explicit intent; an intent with no component throws NullPointerException
        // here.
        return intent.getComponent().getClassName();
    }

    public static void clickDrawer(Activity main, String title)
    {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // A top-level item that has a submenu is replaced by that submenu's items, so both
            // levels of the drawer are searched.
            Menu items = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu() : null;
            // When items is null, the inner loop runs only once, with j = 0, over the top-level
            // item itself.
            for (int j = 0; j < (items == null ? 1 : items.size()); j++) {
                MenuItem item = items == null ? menu.getItem(i) : items.getItem(j);
                if (title.contentEquals(item.getTitle())) {
                    // Submenu items are also performed through the top-level menu, by their item
                    // id.
                    menu.performIdentifierAction(item.getItemId(), 0);
                    idle();
                    return;
                }
            }
        }
        // Fails the test when no item at either level has that title.
        throw new AssertionError("No drawer item " + title);
    }

    public static MenuItem menuItem(Activity activity, int id)
    {
        // Returns null when the toolbar menu holds no item with that id.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    public static void clickMenu(Activity activity, int id)
    {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps a link of the page shown: the WebView hands it to its client. */
    public static boolean tapLink(Activity activity, String url)
    {
        WebView webView = activity.findViewById(R.id.webViewMain);
        // Calls the client's shouldOverrideUrlLoading directly, as the WebView would for a tap;
        // true means the app took the link instead of letting the WebView load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    public static String shownUrl(Activity activity)
    {
        // Only the most recent load is reported, so a page swapped in place shows its new URL.
        return shadowOf((WebView) activity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
    }

    public static PageBundle page(String id)
    {
        return LanbeTroBundleManager.getBundle(RuntimeEnvironment.getApplication(), id, PageBundle.CONTAINER, null, PageBundle.class);
    }

    public static String indexUrl(String id)
    {
        return Uri.fromFile(new File(page(id).getContentsPath(), "index.html")).toString();
    }

    /** FileProvider keeps the folders it serves in a static cache, which outlives each test's storage folder. */
    public static void freshFileProvider() throws Exception
    {
        // Reflection is needed because the field is private; after clear(), the next lookup builds
        // its paths again against the current storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static LocationManager gps()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the permission and enabling GPS on the shadows lets the code under test
        // register for GPS updates without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A new fix, some seconds after the last one so that the location updates pass it on. */
    public static Location fix(double[] at)
    {
        // Moves the main looper clock on ten seconds and runs whatever falls due in that time
        // before the fix is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setAccuracy(5);
        // Wall time is set ahead by one second for each fix made, so the third fix is three
        // seconds ahead. This keeps the times rising even when fixes come within the same
        // millisecond.
        location.setTime(System.currentTimeMillis() + 1000 * ++sFixes);
        // Elapsed realtime comes from the Robolectric clock that idleFor has just moved on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    public static void moveTo(LocationManager lm, double[] at)
    {
        // simulateLocation hands the fix to the listeners of its provider; idle() then runs the
        // work they post.
        shadowOf(lm).simulateLocation(fix(at));
        idle();
    }
}
