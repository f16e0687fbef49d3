package uk.co.lanbetro.core.places;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class I6ExploreTest
{
    private TestCms cms;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { cms = TestCms.start(false); }
    @After public void tearDown() { cms.stop(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void list(File f, String indent) {
        System.out.println(indent + f.getName() + (f.isFile() ? " " + f.length() : ""));
        File[] c = f.listFiles();
        if (c != null) for (File x : c) list(x, indent + "  ");
    }

    static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return r;
    }

    static boolean clickDrawer(MainActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            List<MenuItem> items = new ArrayList<>();
            if (m.hasSubMenu()) for (int j = 0; j < m.getSubMenu().size(); j++) items.add(m.getSubMenu().getItem(j));
            else items.add(m);
            for (MenuItem it : items) {
                if (title.contentEquals(it.getTitle())) { menu.performIdentifierAction(it.getItemId(), 0); idle(); return true; }
            }
        }
        return false;
    }

    @Test public void content() throws Exception {
        AlertDialog d = cms.installContent();
        System.out.println("INSTALL " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        list(StorageManager.INSTANCE.getDir(app), "");
        File idx = new File(StorageManager.INSTANCE.getDir(app), "PageBundles/page-about/contents/index.html");
        if (idx.exists()) System.out.println("INDEX " + new String(Files.readAllBytes(idx.toPath())));
        File meta = new File(StorageManager.INSTANCE.getDir(app), "PageBundles/place-old-church/metadata.json");
        if (meta.exists()) System.out.println("META " + new String(Files.readAllBytes(meta.toPath())));
        File b = new File(StorageManager.INSTANCE.getDir(app), "BadgeGroups");
        list(b, "B ");
    }

    @Test public void mainScreens() throws Exception {
        cms.installContent();
        ShadowAlertDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("START " + f + " title=" + main.getTitle());
        Thread.sleep(1500); idle();
        if (f != null && f.getView() != null) System.out.println("HOME TEXTS " + texts(f.getView()));
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        System.out.println("about " + clickDrawer(main, "About"));
        f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("ABOUT " + f + " title=" + main.getTitle());
        WebView wv = main.findViewById(R.id.webViewMain);
        if (wv != null) System.out.println("WV " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("places " + clickDrawer(main, "Places"));
        f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("PLACES " + f + " title=" + main.getTitle());
        ListView lv = main.findViewById(R.id.elementList);
        if (lv != null) { shadowOf(lv).populateItems(); System.out.println("ROWS " + texts(lv)); }
        System.out.println("history " + clickDrawer(main, "History"));
        lv = main.findViewById(R.id.elementList);
        if (lv != null) { shadowOf(lv).populateItems(); System.out.println("HROWS " + texts(lv)); }
    }

    @Test public void placeDetail() throws Exception {
        cms.installContent();
        Intent i = new Intent(app, PlaceActivity.class).putExtra(RichContentFragment.EXTRA_PAGE_ID, "place-old-church");
        PlaceActivity a = Robolectric.buildActivity(PlaceActivity.class, i).setup().get();
        idle();
        System.out.println("PLACE title=" + a.getTitle());
        WebView wv = a.findViewById(R.id.webViewMain);
        System.out.println("PWV " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("share visible? ");
        cms.setTheme("modules.page.allow_check_in_if_not_at_place", true);
        a.invalidateOptionsMenu(); idle();
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        System.out.println("DLG1 " + ShadowDialog.getLatestDialog());
    }

    @Test public void magnus() throws Exception {
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        AlertDialog d = TestCms.waitForDialog();
        System.out.println("MAGNUS " + shadowOf(d).getMessage());
        list(new File(StorageManager.INSTANCE.getDir(app), "PageBundles"), "M ");
    }
}
