package uk.co.lanbetro.core.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void explore() throws Exception
    {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        uk.co.lanbetro.core.TestCms cms = uk.co.lanbetro.core.TestCms.start(false);
        System.out.println("INSTALL " + shadowOf(cms.installContent()).getMessage());
        java.nio.file.Files.walk(uk.co.lanbetro.core.storage.StorageManager.INSTANCE.getDir(org.robolectric.RuntimeEnvironment.getApplication()).toPath(), 2).forEach(x -> System.out.println("FILE " + x));
        org.robolectric.shadows.ShadowAlertDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView nav = main.findViewById(R.id.left_drawer);
        List<MenuItem> items = new ArrayList<>();
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.hasSubMenu()) for (int j = 0; j < m.getSubMenu().size(); j++) items.add(m.getSubMenu().getItem(j));
            else items.add(m);
        }
        List<String> failures = new ArrayList<>();
        for (MenuItem item : items) {
            try {
                menu.performIdentifierAction(item.getItemId(), 0);
                idle();
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                System.out.println("ITEM " + item.getItemId() + " " + item.getTitle() + " -> " + (f == null ? null : f.getClass().getSimpleName()) + " title=" + main.getTitle() + " dialog=" + ShadowDialog.getLatestDialog() + " started=" + shadowOf(main).getNextStartedActivity());
                ShadowDialog.reset();
            } catch (Throwable t) {
                failures.add(item.getTitle() + ": " + t);
                t.printStackTrace(System.out);
            }
        }
        String[] links = {"wt://trail/trail1", "wt://trails/x", "wt://page/page-about", "wt://place/place-old-church", "wt://reward/1", "wt://survey/survey1", "wt://badges/x",
                "wt://settings", "wt://feedback", "wt://trails", "wt://tours", "wt://trail", "wt://map", "wt://place", "wt://badge", "wt://rewards", "wt://hunt/1", "wt://souvenir/frame1"};
        for (String link : links) {
            try {
                boolean handled = IntentBuilderKt.handleUrl(main, link, null);
                idle();
                Intent next = shadowOf(main).getNextStartedActivity();
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                System.out.println("LINK " + link + " handled=" + handled + " started=" + next + " frag=" + (f == null ? null : f.getClass().getSimpleName()));
                if (next != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity a = Robolectric.buildActivity(type, next).setup().get();
                    idle();
                    System.out.println("  opened " + a.getClass().getSimpleName() + " title=" + a.getTitle() + " finishing=" + a.isFinishing());
                }
            } catch (Throwable t) {
                failures.add(link + ": " + t);
                t.printStackTrace(System.out);
            }
        }
        System.out.println("FAILURES " + failures);
        cms.stop();
    }
}
