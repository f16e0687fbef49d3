/*
 * Static helpers that let Robolectric tests use the app's screens the way a user would: start the
 * main activity, click drawer and menu entries, get a map fragment's GoogleMap, find markers, tap
 * list rows and feed a GPS fix. Most actions end with idle(), so callers can assert on the result
 * at once. Markers are told apart only by z-index: PINS for place and trail-start pins, WAYPOINTS
 * for waypoints. markers, pins and pin all filter on those values.
 */
package uk.co.lanbetro.core.mapping;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.places.Screens;

import static org.robolectric.Shadows.shadowOf;

/** What the map, trail and reward tests do as a user: drawer, menu, map and list taps, GPS fixes. */
public final class MapUi
{
    /** Marker z-indexes OnlineMapFragment gives place and trail-start pins, and waypoints. */
    public static final float PINS = 1000f;
    /**
     * markers compares z-indexes with exact float equality, so these values must match the ones
     * the map code sets exactly.
     */
    public static final float WAYPOINTS = 1001f;

    private MapUi()
    {
    }

    /**
     * Delegates to Screens.idle. The helpers below call it after each action so posted work has
     * run before they return.
     */
    public static void idle()
    {
        Screens.idle();
    }

    /** The main screen, started and settled. */
    public static MainActivity main()
    {
        // setup() takes the activity through create, start and resume; idle then lets its posted
        // work finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The next screen the activity started, passing over permission requests. */
    public static Intent started(Activity activity)
    {
        return Screens.started(activity);
    }

    public static String screen(Intent intent)
    {
        return Screens.screen(intent);
    }

    /**
     * Clicks the drawer entry with this title, then returns whatever fragment is in content_frame
     * afterwards. The result is null if that frame holds none.
     */
    public static Fragment drawer(FragmentActivity main, String title)
    {
        Screens.clickDrawer(main, title);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static MenuItem menuItem(Activity activity, int id)
    {
        return Screens.menuItem(activity, id);
    }

    public static void menu(Activity activity, int id)
    {
        Screens.clickMenu(activity, id);
    }

    /** The map of a screen's map fragment (R.id.mapview or R.id.mapView), once it is ready. */
    public static GoogleMap map(Fragment fragment, int mapId)
    {
        // A one-element array lets the lambda store the map, because a lambda may only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(mapId)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback later, and idle runs it. If the callback has not fired
        // by then, null is returned.
        idle();
        return map[0];
    }

    public static GoogleMap map(FragmentActivity activity)
    {
        // Uses the fragment in content_frame when there is one, otherwise the manager's first
        // fragment; an empty fragment list throws IndexOutOfBoundsException. In both cases the map
        // is looked up under R.id.mapview.
        return map(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null
                ? activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                : activity.getSupportFragmentManager().getFragments().get(0), R.id.mapview);
    }

    /** Snippets (place or trail ids) of the place and trail-start pins. */
    public static Set<String> pins(GoogleMap map)
    {
        // A set, so pins that share a snippet count once and marker order is lost. Tests compare
        // these sets with equals.
        Set<String> ids = new HashSet<>();
        for (Marker marker : markers(map, PINS)) {
            ids.add(marker.getSnippet());
        }
        return ids;
    }

    public static List<Marker> markers(GoogleMap map, float zIndex)
    {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Only markers at exactly this z-index are kept; a marker at any other value is left
            // out.
            if (marker.getZIndex() == zIndex) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Returns the first pin whose snippet equals id, and id must not be null. A missing pin throws
     * AssertionError, so the test fails and names the id.
     */
    public static Marker pin(GoogleMap map, String id)
    {
        for (Marker marker : markers(map, PINS)) {
            if (id.equals(marker.getSnippet())) {
                return marker;
            }
        }
        throw new AssertionError("No pin " + id);
    }

    /** Clicks the list item of a dialog, as a tap on that row does. */
    public static void clickItem(ListView list, int position)
    {
        // Builds the row view from the adapter with no view to reuse. The position is passed as
        // both position and row id, so a listener that reads the id sees the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Lays the list out and taps the row at the position. */
    public static void tapRow(RecyclerView list, int position)
    {
        // Measures and lays the list out at exactly 1080 by 1920 so it creates and places its
        // child views; before that getChildAt has no children to return. getChildAt indexes
        // laid-out children, so position matches the adapter position only while the list is
        // unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(position);
        // Touches 10 px inside the row's top-left corner so the point falls within that row.
        float x = row.getLeft() + 10;
        float y = row.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point 50 ms later form a tap, which the RecyclerView
        // passes on to the row's click handling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Uses the same layout as tapRow but returns the child view without touching it.
     */
    public static View row(RecyclerView list, int position)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Grants location and makes the GPS report a fix there. */
    public static void at(double latitude, double longitude)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location on the shadow application so code that checks the permission goes
        // ahead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider so the simulated fix is delivered on it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m and current wall-clock and elapsed times make the fix precise and
        // fresh for any code that filters fixes on those.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to listeners registered on the shadow LocationManager; idle then lets them
        // react.
        shadowOf(lm).simulateLocation(location);
        idle();
    }
}
