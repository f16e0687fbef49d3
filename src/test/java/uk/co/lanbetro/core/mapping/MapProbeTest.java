package uk.co.lanbetro.core.mapping;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapProbeTest {
    TestCms cms;
    @Before public void up() throws Exception { cms = TestCms.start(false); }
    @After public void down() { cms.stop(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Fragment openDrawer(MainActivity main, String title) {
        NavigationView nav = main.findViewById(R.id.left_drawer);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.hasSubMenu()) for (int j = 0; j < m.getSubMenu().size(); j++) {
                MenuItem s = m.getSubMenu().getItem(j);
                if (title.contentEquals(s.getTitle())) { menu.performIdentifierAction(s.getItemId(), 0); idle(); }
            } else if (title.contentEquals(m.getTitle())) { menu.performIdentifierAction(m.getItemId(), 0); idle(); }
        }
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test public void probe() throws Exception {
        cms.installContent();
        String json = uk.co.lanbetro.core.utils.AssetReader.readFileAsString(org.robolectric.RuntimeEnvironment.getApplication(), "app.json").replace("http://localhost:8765", cms.server.getBaseUrl());
        uk.co.lanbetro.core.theme.Theme.getInstance().configureFromString(json.replace("\"show_on_start\": true", "\"show_on_start\": false"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment f = openDrawer(main, "Map");
        System.out.println("FRAG " + f);
        SupportMapFragment smf = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        smf.getMapAsync(m -> map[0] = m);
        idle();
        for (Marker m : map[0].getMarkers()) System.out.println("MARKER " + m.getSnippet() + " " + m.getPosition() + " icon=" + m.getIcon().getResourceId());
        System.out.println("POLY " + map[0].getPolylines().size() + " type=" + map[0].getMapType());
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        System.out.println("DLG " + ShadowDialog.getLatestDialog());
    }
}
