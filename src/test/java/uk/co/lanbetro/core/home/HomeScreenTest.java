/*
 * Checks that the home screen shows its link groups and RSS feeds, and that tapping an entry opens
 * its target. The test caps the first feed at one entry and adds an RSS 1.0 feed served by the
 * CMS. It then installs content, opens Home from the drawer, waits for both feeds to load,
 * compares every visible text in order, and taps entries to check the intent each one starts. The
 * helpers walk the view tree depth first.
 */
package uk.co.lanbetro.core.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;

import static org.junit.Assert.*;
import static uk.co.lanbetro.core.places.Screens.*;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(true);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    /**
     * Collects TextView texts depth first in child order, so the list follows layout order, which
     * the assertion relies on.
     */
    private static void texts(View view, List<String> into)
    {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Returns the first TextView found depth first whose text matches, or null if there is none.
     * contentEquals compares the CharSequence directly, without calling toString.
     */
    private static View withText(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text, or the item around it that takes taps. */
    private static void tap(View home, String text)
    {
        View view = withText(home, text);
        // The matched text is often a label inside a tappable row, so this climbs parents until it
        // reaches one with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    @Test
    public void homeShowsItsGroupsAndFeedsAndOpensTheirLinks() throws Exception
    {
        // The news feed shows its first entry only; a second feed is in RSS 1.0
        JSONObject content = new JSONObject(cms.read("content.json"));
        JSONArray feeds = content.getJSONObject("home").getJSONObject("data").getJSONArray("feeds");
        // A limit of 1 keeps only the news feed's first entry, "Trail reopened".
        feeds.getJSONObject(0).put("limit", 1);
        // The new feed gives only an RSS 1.0 URL; its other formats are empty.
        feeds.put(new JSONObject("{\"id\": \"notices\", \"title\": \"Notices\", \"rss1.0\": \"{{cms}}/files/notices.xml\", \"rss0.9\": \"\", \"atom1.0\": \"\", \"limit\": 5}"));
        cms.write("content.json", content.toString());
        cms.write("files/notices.xml", "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\">"
                + "<channel><title>Notices</title><link>{{cms}}/notices</link></channel>"
                + "<item><title>Hide open at dawn</title><link>wt://place/place-bird-hide</link></item></rdf:RDF>");
        cms.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        clickDrawer(main, "Home");
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(HomeScreenFragment.class, shown.getClass());
        View home = shown.getView();
        // Feed entries appear asynchronously, so the texts are read only once both entries are
        // present.
        TestCms.waitFor(() -> withText(home, "Trail reopened") != null && withText(home, "Hide open at dawn") != null);
        List<String> texts = new ArrayList<>();
        texts(home, texts);
        // Shows the group title and its two links, then each feed's title followed by its entries.
        // News shows one entry because of the limit.
        assertEquals(Arrays.asList("Explore", "Walk the harbour trail", "Visit the old church", "News", "Trail reopened", "Notices", "Hide open at dawn"), texts);
        assertEquals("Welcome", main.getTitle().toString());

        tap(home, "Visit the old church");
        Intent next = started(main);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));

        tap(home, "Walk the harbour trail");
        next = started(main);
        assertEquals(TrailInfoActivity.class.getName(), screen(next));
        assertEquals("trail1", next.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));

        tap(home, "Hide open at dawn");
        assertEquals("place-bird-hide", started(main).getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
        tap(home, "Trail reopened");
        next = started(main);
        assertEquals(FinestWebViewActivity.class.getName(), screen(next));
        // The news entry's link opens in the web view at the CMS base URL plus /location-info.
        assertEquals(cms.server.getBaseUrl() + "/location-info", next.getStringExtra("com.thefinestartist.finestwebview.URL"));
    }
}
