/*
 * Checks that one user action, opening the quiz from the navigation drawer, reaches both an
 * analytics service the test adds and Firebase. The added service only collects events into a
 * list, so the test can count exactly what reached it. The Firebase side is read back from its
 * logged events.
 */
package uk.co.lanbetro.core.analytics;

import android.app.Application;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.util.Pair;
import android.view.Menu;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    @Test
    public void eachEventReachesFirebaseAndEveryOtherServiceAdded()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<AnalyticsEvent> other = new ArrayList<>();
        // The service is added before the screen is built, so any event fired during setup would
        // also land in the list and break the count of one.
        AnalyticsManager.INSTANCE.addService(other::add);
        ((BaseApplication) app).setUpdateCheckRun(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Opening the quiz from the drawer is one event
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu section = menu.getItem(i).getSubMenu();
            // Top-level items without a submenu give null and are skipped.
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals("Quiz")) {
                    // Runs the item's action as a tap on it would, with no flags.
                    menu.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }

        assertEquals(1, other.size());
        assertEquals("QuizViewed", other.get(0).getName());
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Only the latest Firebase event is checked, since earlier ones may already be in the log.
        // Its bundle must carry the quiz's item id.
        Pair<String, Bundle> last = logged.get(logged.size() - 1);
        assertEquals("QuizViewed", last.first);
        assertEquals("quiz-1", last.second.getString(FirebaseAnalytics.Param.ITEM_ID));
    }
}
