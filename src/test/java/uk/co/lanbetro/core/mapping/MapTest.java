/*
 * Drives the map screens against freshly installed CMS content and reads the map state through the
 * MapUi helpers. The tests cover pins and trail starts under the category filter, a beacon pin
 * kept through a filter, and the style button's cycle through map types, a ground overlay and
 * offline tiles. They also cover the map key and recentring, callouts that lead to the place and
 * trail screens, and a place shown alone on its own map. setUp clears the static last known
 * location and installs content before each test.
 */
package uk.co.lanbetro.core.mapping;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.beacons.BeaconsTest;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.mapping.MapUi.*;

/** The map of all places and of one place: pins, filter, map styles, key, recentring and callouts. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
    /**
     * Page ids of the three places; pins are identified by these ids, and the trail start by
     * "trail1".
     */
    private static final String CENTRE = "place-visitor-centre";
    private static final String CHURCH = "place-old-church";
    private static final String HIDE = "place-bird-hide";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        // mLastKnownLocation is static, so a location set by an earlier test would otherwise carry
        // over into this one.
        BaseApplication.mLastKnownLocation = null;
        cms = TestCms.start(true);
        cms.installContent();
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    private static String string(String id)
    {
        // Expected texts use the localised strings, so they follow whichever localisation is
        // loaded.
        return Localiser.INSTANCE.stringForIdentifier(id);
    }

    @Test
    public void allPlacesMapShowsPinsAndTrailStartsFilteredByCategory() throws Exception
    {
        MainActivity main = main();
        drawer(main, "Map");
        GoogleMap map = map(main);

        // Three place pins plus one for the trail start, and the first polyline drawn has 6
        // points.
        assertEquals(set(CENTRE, CHURCH, HIDE, "trail1"), pins(map));
        assertEquals(6, map.getPolylines().get(0).getPoints().size());

        menu(main, R.id.action_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = filter.getListView();
        // The filter lists its three categories in this order; item 1 must keep just the church
        // and the hide, and item 2 just the trail start.
        assertEquals(Arrays.asList("HISTORY", "NATURE", "TRAILS"),
                Arrays.asList(items.getAdapter().getItem(0), items.getAdapter().getItem(1), items.getAdapter().getItem(2)));
        clickItem(items, 1);
        assertEquals(set(CHURCH, HIDE), pins(map));

        menu(main, R.id.action_filter);
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        assertEquals(set("trail1"), pins(map));

        menu(main, R.id.action_filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(set(CENTRE, CHURCH, HIDE, "trail1"), pins(map));

        // a trail with no tags and no pin starts at the plain trail pin
        cms.write("content.json", cms.read("content.json").replace("\"tags\": [\"history\"],\n        \"tours\"", "\"tours\""));
        cms.server.touch();
        cms.installContent();
        main = main();
        drawer(main, "Map");
        assertTrue(pins(map(main)).contains("trail1"));
    }

    @Test
    public void beaconPlaceKeepsItsPinThroughAFilter() throws Exception
    {
        MainActivity main = main();
        drawer(main, "Map");
        GoogleMap map = map(main);
        // Before any beacon is heard, the visitor centre pin carries no resource icon (id 0).
        assertEquals(0, pin(map, CENTRE).getIcon().getResourceId());
        BeaconsTest.startBeaconManager();
        // After one beacon reading fed through the beacon test helpers, the pin must switch to the
        // beacon icon.
        BeaconsTest.feed(1, -65);
        assertEquals(R.drawable.map_pin_beacon, pin(map, CENTRE).getIcon().getResourceId());

        menu(main, R.id.action_filter);
        // Applying the first category filter must not reset the beacon icon.
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        assertEquals(R.drawable.map_pin_beacon, pin(map, CENTRE).getIcon().getResourceId());
    }

    @Test
    public void styleButtonCyclesMapTypesWithOverlayAndOfflineTilesCopiedOnce() throws Exception
    {
        MainActivity main = main();
        // handleUrl must report the map URL as handled.
        assertTrue(IntentBuilderKt.handleUrl(main, "wt://map", null));
        idle();
        GoogleMap map = map(main);
        View style = main.findViewById(R.id.btn_changestyle);
        View key = main.findViewById(R.id.map_key);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // Each click advances the style: normal, satellite, ground overlay, offline tiles, then
        // back to normal.
        style.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        style.performClick();
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        assertTrue(overlay.isVisible());
        assertEquals(R.drawable.map_overlay, overlay.getImage().getResourceId());
        // The overlay must cover latitude 58.91 to 59.09 and longitude -3.31 to -2.87, compared to
        // within 1e-9.
        assertEquals(58.91, overlay.getBounds().southwest.latitude, 1e-9);
        assertEquals(-3.31, overlay.getBounds().southwest.longitude, 1e-9);
        assertEquals(59.09, overlay.getBounds().northeast.latitude, 1e-9);
        assertEquals(-2.87, overlay.getBounds().northeast.longitude, 1e-9);

        // The tiles asset is copied in the background, then served from the copy
        style.performClick();
        // The tile overlay is added only after the background copy finishes, so the test waits for
        // it.
        TestCms.waitFor(() -> !map.getTileOverlays().isEmpty());
        File copy = new File(StorageManager.INSTANCE.getDir(ctx), "offline_map.mbtiles");
        assertTrue(copy.exists());
        TileOverlay tiles = map.getTileOverlays().get(0);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertFalse(overlay.isVisible());
        // Tile x 2014, y 1212 at zoom 12 exists and begins with the PNG signature bytes 0x89 'P'.
        // The tile one row south, y 1213, is absent and must give NO_TILE.
        Tile harbour = tiles.getTileProvider().getTile(2014, 1212, 12);
        assertEquals(0x89, harbour.data[0] & 0xff);
        assertEquals('P', harbour.data[1]);
        assertSame(TileProvider.NO_TILE, tiles.getTileProvider().getTile(2014, 1213, 12));
        assertEquals(View.VISIBLE, key.getVisibility());
        // The key appears when the tiles first show and hides itself after three seconds of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, key.getVisibility());

        style.performClick();
        // Leaving the tile style restores the normal type and hides the tile overlay without
        // removing it.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertFalse(tiles.isVisible());

        // Round again: the copy is reused and the key is not shown a second time
        assertTrue(copy.delete());
        // Three clicks step from normal through satellite and the overlay back to tiles; the
        // existing tile overlay is shown again rather than added a second time, and the deleted
        // copy is not recreated.
        style.performClick();
        style.performClick();
        style.performClick();
        idle();
        assertTrue(tiles.isVisible());
        assertEquals(1, map.getTileOverlays().size());
        assertFalse(copy.exists());
        assertEquals(View.GONE, key.getVisibility());
    }

    @Test
    public void mapKeyToggleAndRecentreOnLastLocation()
    {
        MainActivity main = main();
        drawer(main, "Map");
        GoogleMap map = map(main);
        View key = main.findViewById(R.id.map_key);

        // The menu action toggles the key, showing it on the first press and hiding it on the
        // second.
        menu(main, R.id.action_show_map_key);
        assertEquals(View.VISIBLE, key.getVisibility());
        menu(main, R.id.action_show_map_key);
        assertEquals(View.GONE, key.getVisibility());

        // With no known location the compass button shows the cannot-locate message.
        main.findViewById(R.id.btn_compass).performClick();
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(string("MapCannotLocateYou"), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        // Once a location is set, the compass button centres the camera exactly on it.
        at(58.975, -2.95);
        main.findViewById(R.id.btn_compass).performClick();
        idle();
        assertEquals(58.975, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-2.95, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void calloutsOpenThePlaceAndTheTrail() throws Exception
    {
        MainActivity main = main();
        // The location is set before the map opens, so the callout can show a distance.
        at(58.9825, -2.9575);
        drawer(main, "Map");
        GoogleMap map = map(main);

        assertTrue(map.clickMarker(pin(map, CHURCH)));
        idle();
        Dialog callout = ShadowDialog.getLatestDialog();
        assertEquals("Old church", ((TextView) callout.findViewById(R.id.title)).getText().toString());
        // The expected text formats 0 m and 0 visits with the same localised patterns the callout
        // uses.
        assertEquals(String.format(string("MapDistanceWithVisits"), "0 m", String.format(string("MapMultipleVisits"), 0)),
                ((TextView) callout.findViewById(R.id.distance)).getText().toString());
        ImageView badge = callout.findViewById(R.id.image);
        // The badge loads in the background, so the test waits for a drawable; its bitmap's
        // description carries the path it was loaded from, which must be the church's badge.png.
        TestCms.waitFor(() -> badge.getDrawable() != null);
        String image = shadowOf(((BitmapDrawable) badge.getDrawable()).getBitmap()).getDescription();
        assertTrue(image, image.contains("/" + CHURCH + "/") && image.endsWith("/badge.png"));
        // The result is dropped, so the next call reads only the intent started by the callout
        // click.
        started(main);
        callout.findViewById(R.id.layout_root).performClick();
        Intent place = started(main);
        assertEquals(PlaceActivity.class.getName(), screen(place));
        assertEquals(CHURCH, place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
        // Opening the place must also dismiss the callout.
        assertFalse(callout.isShowing());

        map.clickMarker(pin(map, "trail1"));
        idle();
        callout = ShadowDialog.getLatestDialog();
        assertEquals("Harbour trail", ((TextView) callout.findViewById(R.id.title)).getText().toString());
        // The trail callout shows its distance alone, 1.5 km, with no visit count.
        assertEquals("1.5 km", ((TextView) callout.findViewById(R.id.distance)).getText().toString());
        callout.findViewById(R.id.layout_root).performClick();
        Intent info = started(main);
        assertEquals(TrailInfoActivity.class.getName(), screen(info));
        assertEquals("trail1", info.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));

        // Without the info screen the trail opens on its own map
        cms.setTheme("modules.trails.show_info_screen", false);
        // The theme is read at click time, so the same callout now opens the trail's map and
        // passes its id in ROUTE_BUNDLE_ID_EXTRA.
        callout.findViewById(R.id.layout_root).performClick();
        Intent trailMap = started(main);
        assertEquals(OnlineMapActivity.class.getName(), screen(trailMap));
        assertEquals("trail1", trailMap.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
    }

    @Test
    public void placeScreenShowsItsPlaceAloneOnTheMap()
    {
        Intent intent = new Intent(ctx, PlaceActivity.class).putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", HIDE);
        // The bird hide's place screen is built directly with its page id extra.
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, intent).setup().get();
        idle();
        menu(place, R.id.action_show_map);
        // The first entry of the show-map list must open the online map for this place.
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        Intent next = started(place);
        assertEquals(OnlineMapActivity.class.getName(), screen(next));

        OnlineMapActivity mapScreen = Robolectric.buildActivity(OnlineMapActivity.class, next).setup().get();
        idle();
        GoogleMap map = map(mapScreen);
        assertEquals(set(HIDE), pins(map));
        // The camera must target latitude 58.984 at zoom 15.5, and the filter and route
        // description actions must be hidden.
        assertEquals(58.984, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15.5, map.getCameraPosition().zoom, 1e-6);
        assertFalse(menuItem(mapScreen, R.id.action_filter).isVisible());
        assertFalse(menuItem(mapScreen, R.id.action_route_description).isVisible());
    }

    private static HashSet<String> set(String... values)
    {
        // Sets make the pin comparisons ignore order and duplicates.
        return new HashSet<>(Arrays.asList(values));
    }
}
