package uk.co.lanbetro.core.mapping;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.AnalyticsService;

import static org.robolectric.Shadows.shadowOf;

// i7 (issue 7) scratch probe; will be replaced by the final tests
@RunWith(RobolectricTestRunner.class)
public class TrailProbeTest {
    TestCms cms;
    @Before public void up() throws Exception { cms = TestCms.start(false); }
    @After public void down() { cms.stop(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    LocationManager lm;
    void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(lat); l.setLongitude(lng); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    @Test public void probe() throws Exception {
        List<AnalyticsEvent> events = new ArrayList<>();
        AnalyticsManager.INSTANCE.addService(new AnalyticsService() { public void event(AnalyticsEvent e) { events.add(e); } });
        cms.installContent();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new uk.co.lanbetro.core.model.TrailCompletionManager(RuntimeEnvironment.getApplication()).startTrail("trail1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class).putExtra("ROUTE_BUNDLE_ID_EXTRA", "trail1").putExtra("SHOW_ONLY_ROUTE_EXTRA", true);
        OnlineMapActivity map = Robolectric.buildActivity(OnlineMapActivity.class, i).setup().get();
        idle();
        for (AnalyticsEvent e : events) System.out.println("EVENT " + e.getName() + " " + e.getLabel());
        Fragment f = map.getSupportFragmentManager().getFragments().get(0);
        SupportMapFragment smf = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapview);
        GoogleMap[] gm = new GoogleMap[1];
        smf.getMapAsync(m -> gm[0] = m);
        idle();
        List<Marker> wps = new ArrayList<>();
        for (Marker m : gm[0].getMarkers()) if (m.getZIndex() == 1001f) wps.add(m);
        for (int w : new int[]{0, 1, 3, 2}) {
            Marker wp = wps.get(w);
            at(wp.getPosition().latitude, wp.getPosition().longitude);
            ShadowDialog.reset();
            gm[0].clickMarker(wp);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            View ci = d.findViewById(R.id.btn_checkin_place);
            System.out.println("WP " + w + " checkin=" + ci.getVisibility() + " show=" + d.findViewById(R.id.btn_show_place).getVisibility());
            if (ci.getVisibility() == View.VISIBLE) {
                ci.performClick(); idle();
                Dialog r = ShadowDialog.getLatestDialog();
                System.out.println("  -> " + r + " " + ((TextView) r.findViewById(android.R.id.message)).getText());
                if (r instanceof AlertDialog) {
                    AlertDialog a = (AlertDialog) r;
                    for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
                        System.out.println("  btn " + b + " " + (a.getButton(b) == null ? null : a.getButton(b).getText() + " vis=" + a.getButton(b).getVisibility()));
                }
            }
            // icons
            System.out.println("  icons " + (wps.get(0).getIcon().getBitmap() != null));
        }
        System.out.println("ACTIVE " + new uk.co.lanbetro.core.model.TrailCompletionManager(RuntimeEnvironment.getApplication()).activeTrail());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        while (shadowOf(map).getNextStartedActivity() != null);
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle();
        Intent share = shadowOf(map).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share == null ? null : ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        Intent rw = shadowOf(map).getNextStartedActivity();
        System.out.println("REWARDS " + rw);
        Activity ra = Robolectric.buildActivity(RewardsActivity.class, rw).setup().get();
        idle();
        RecyclerView rv = ra.findViewById(R.id.trails_list);
        rv.measure(1000, 1000); rv.layout(0, 0, 1000, 1000);
        System.out.println("RV " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int k = 0; k < rv.getChildCount(); k++) System.out.println("  row " + ((TextView) rv.getChildAt(k).findViewById(R.id.trails_row_title)).getText() + " alpha=" + rv.getChildAt(k).getAlpha());
        System.out.println("SURVEY " + new uk.co.lanbetro.core.model.SurveyBundleManager(RuntimeEnvironment.getApplication()).surveys().size());
        for (uk.co.lanbetro.core.model.SurveyBundle sb : new uk.co.lanbetro.core.model.SurveyBundleManager(RuntimeEnvironment.getApplication()).surveys())
            System.out.println("  survey " + sb.getBundleId() + " avail=" + new uk.co.lanbetro.core.model.SurveyBundleManager(RuntimeEnvironment.getApplication()).isSurveyAvailable(RuntimeEnvironment.getApplication(), sb));
        shadowOf(map).clickMenuItem(R.id.action_route_description);
        idle();
        Intent rd = shadowOf(map).getNextStartedActivity();
        System.out.println("RD " + rd + " " + (rd == null ? null : rd.getExtras()));
        if (rd != null) {
            Activity rda = Robolectric.buildActivity(uk.co.lanbetro.core.modules.mapping.RouteDescriptionActivity.class, rd).setup().get();
            idle();
            System.out.println("RDA " + rda.getTitle() + " " + shadowOf((android.webkit.WebView) rda.findViewById(R.id.route_description)).getLastLoadData().data);
        }
    }
}
