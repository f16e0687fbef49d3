package uk.co.lanbetro.core.mapping;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.robolectric.Shadows.shadowOf;

// i7 (issue 7) scratch probe; will be replaced by the final tests
@RunWith(RobolectricTestRunner.class)
public class ScreensProbeTest {
    TestCms cms;
    @Before public void up() throws Exception { cms = TestCms.start(false); }
    @After public void down() { cms.stop(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void tapRow(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1000, 2000);
        View row = rv.getChildAt(pos);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void drain(Activity a) { while (shadowOf(a).getNextStartedActivity() != null); }

    @Test public void probe() throws Exception {
        cms.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        drain(main);
        Fragment f = MapProbeTest.openDrawer(main, "Trails");
        System.out.println("TRAILS " + f);
        RecyclerView rv = f.getView().findViewById(R.id.rcvTrailsList);
        System.out.println("  count " + rv.getAdapter().getItemCount());
        tapRow(rv, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("  tap -> " + next + " " + (next == null ? null : next.getExtras()));
        View link = f.getView().findViewById(R.id.btnLink);
        System.out.println("  link " + ((TextView) link).getText());

        f = MapProbeTest.openDrawer(main, "Destinations");
        System.out.println("DEST " + f);
        SupportMapFragment smf = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap[] gm = new GoogleMap[1];
        smf.getMapAsync(m -> gm[0] = m);
        idle();
        TextView head = f.getView().findViewById(R.id.txtSelectedContentTitle);
        android.widget.Button btn = f.getView().findViewById(R.id.btnActionButton);
        System.out.println("  head " + head.getText() + " btn " + btn.getText());
        for (Marker m : gm[0].getMarkers()) {
            gm[0].clickMarker(m); idle();
            System.out.println("  marker " + m.getTitle() + " head=" + head.getText() + " btn=" + btn.getText() + " enabled=" + btn.isEnabled());
            btn.performClick(); idle();
            next = shadowOf(main).getNextStartedActivity();
            System.out.println("    -> " + next + " " + (next == null ? null : next.getExtras()));
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("TrailCardsActivity")) {
                Activity cards = Robolectric.buildActivity(uk.co.lanbetro.core.modules.destinatorselector.TrailCardsActivity.class, next).setup().get();
                idle();
                RecyclerView crv = cards.findViewById(R.id.rcvTrailsList);
                System.out.println("    cards " + crv.getAdapter().getItemCount());
            }
        }
        gm[0].clickMap(new LatLng(0, 0)); idle();
        System.out.println("  reset head " + head.getText());
        btn.performClick(); idle();
        next = shadowOf(main).getNextStartedActivity();
        System.out.println("  default -> " + next);

        f = MapProbeTest.openDrawer(main, "Badges");
        System.out.println("BADGES " + f);
        rv = f.getView().findViewById(R.id.trails_list);
        rv.measure(1000, 2000); rv.layout(0, 0, 1000, 2000);
        for (int k = 0; k < rv.getChildCount(); k++) System.out.println("  row " + ((TextView) rv.getChildAt(k).findViewById(R.id.trails_row_title)).getText() + " " + ((TextView) rv.getChildAt(k).findViewById(R.id.trails_row_detail)).getText());
        f = MapProbeTest.openDrawer(main, "Categories");
        System.out.println("TAGS " + f);
        rv = f.getView().findViewById(R.id.trails_list);
        rv.measure(1000, 2000); rv.layout(0, 0, 1000, 2000);
        for (int k = 0; k < rv.getChildCount(); k++) System.out.println("  row " + ((TextView) rv.getChildAt(k).findViewById(R.id.item_name)).getText() + " " + ((TextView) rv.getChildAt(k).findViewById(R.id.item_details)).getText());
        f = MapProbeTest.openDrawer(main, "Rewards");
        System.out.println("REWARDS " + f);
        for (String url : new String[]{"wt://badges", "wt://rewards", "wt://map"}) {
            boolean h = IntentBuilderKt.handleUrl(main, url, null); idle();
            System.out.println("URL " + url + " " + h + " " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame) + " " + shadowOf(main).getNextStartedActivity());
        }
        // info start with alerts off
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_check_alert_at_places", false).apply();
        boolean[] started = new boolean[1];
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() { public void onReceive(Context c, Intent i) { started[0] = true; } }, new IntentFilter(LocationService.TRAIL_STARTED_EVENT));
        Intent ii = new Intent(main, uk.co.lanbetro.core.modules.trails.TrailInfoActivity.class).putExtra("EXTRA_TRAIL_BUNDLE_ID", "trail1");
        Activity info = Robolectric.buildActivity(uk.co.lanbetro.core.modules.trails.TrailInfoActivity.class, ii).setup().get();
        idle();
        System.out.println("INFO " + info.getTitle() + " " + ((TextView) info.findViewById(R.id.txt_trail_title)).getText() + " btn=" + ((TextView) info.findViewById(R.id.btn_start_trail)).getText());
        ShadowDialog.reset();
        info.findViewById(R.id.btn_start_trail).performClick(); idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("  dialog " + d + " started=" + started[0]);
        ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        System.out.println("  started=" + started[0] + " svc=" + shadowOf(info).getNextStartedService() + " act=" + shadowOf(info).getNextStartedActivity());
    }
}
