package uk.co.lanbetro.core.mapping;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;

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

// i7 (issue 7) scratch probe; will be replaced by the final tests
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

    static void dump(GoogleMap map) {
        for (Marker m : map.getMarkers()) System.out.println("MARKER " + m.getSnippet() + " " + m.getPosition() + " icon=" + m.getIcon().getResourceId() + " z=" + m.getZIndex());
        System.out.println("POLY " + map.getPolylines().size() + " type=" + map.getMapType() + " ground=" + map.getGroundOverlays().size() + " tiles=" + map.getTileOverlays().size());
    }

    @Test public void probe() throws Exception {
        cms.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment f = openDrawer(main, "Map");
        SupportMapFragment smf = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        smf.getMapAsync(m -> map[0] = m);
        idle();
        dump(map[0]);
        for (Marker m : map[0].getMarkers()) if (m.getIcon().getBitmap() != null) System.out.println("BMP " + shadowOf(m.getIcon().getBitmap()).getDescription());
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("ITEM " + lv.getAdapter().getItem(i));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        idle();
        System.out.println("after item 0"); dump(map[0]);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        lv = d.getListView();
        int last = lv.getAdapter().getCount() - 1;
        lv.performItemClick(lv.getAdapter().getView(last, null, lv), last, last);
        idle();
        System.out.println("after routes"); dump(map[0]);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        System.out.println("after all"); dump(map[0]);
        // style
        View style = f.getView().findViewById(R.id.btn_changestyle);
        for (int i = 0; i < 5; i++) {
            style.performClick();
            for (int k = 0; k < 50; k++) { idle(); Thread.sleep(20); }
            System.out.println("STYLE " + i + " " + ShadowDialog.getLatestDialog());
            dump(map[0]);
        }
        if (!map[0].getTileOverlays().isEmpty()) {
            Tile t = map[0].getTileOverlays().get(0).getTileProvider().getTile(2014, 1212, 12);
            System.out.println("TILE " + (t == null ? null : t.data == null ? "nodata" : t.data.length));
        }
        System.out.println("KEY " + f.getView().findViewById(R.id.map_key).getVisibility());
        ShadowAlertDialog.reset();
        f.getView().findViewById(R.id.btn_compass).performClick();
        idle();
        System.out.println("COMPASS " + ShadowDialog.getLatestDialog());
        // callouts
        for (Marker m : map[0].getMarkers()) {
            ShadowDialog.reset();
            boolean r = map[0].clickMarker(m);
            idle();
            Dialog cd = ShadowDialog.getLatestDialog();
            System.out.println("CLICK " + m.getSnippet() + " -> " + r + " " + cd);
            if (cd != null && cd.findViewById(R.id.title) != null) {
                System.out.println("  " + ((TextView) cd.findViewById(R.id.title)).getText() + " / " + ((TextView) cd.findViewById(R.id.distance)).getText());
                while (shadowOf(main).getNextStartedActivity() != null);
                cd.findViewById(R.id.layout_root).performClick();
                cd.findViewById(R.id.title).getRootView();
                Intent next = shadowOf(main).getNextStartedActivity();
                System.out.println("  next " + next + " " + (next == null ? null : next.getExtras()));
            }
        }
    }
}
