package uk.co.lanbetro.core.richcontent;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.ImageViewActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.places.Screens.*;

@RunWith(RobolectricTestRunner.class)
public class RichContentTest
{
    /**
     * The fragment's extra key is also used for activity intents, and the intents that are started
     * carry the page id under it as well.
     */
    private static final String PAGE_ID = RichContentFragment.EXTRA_PAGE_ID;

    private final Application app = RuntimeEnvironment.getApplication();
    private TestCms cms;

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(false);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    /**
     * Builds the activity through setup with the page id extra, then idles so posted loading has
     * finished before the test checks the screen.
     */
    private <T extends android.app.Activity> T open(Class<T> type, String id)
    {
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra(PAGE_ID, id)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void pageShowsFromTheDrawerALinkAndAtStart() throws Exception
    {
        cms.installContent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawer(main, "About");
        assertEquals("About", main.getTitle().toString());
        assertEquals(indexUrl("page-about"), shownUrl(main));
        String html = new String(Files.readAllBytes(new File(Uri.parse(shownUrl(main)).getPath()).toPath()), "UTF-8");
        assertTrue(html.contains("This guide shows the places and trails"));

        // The link starts a new RichContentActivity, and that activity is built from the intent
        // that started() returns.
        IntentBuilderKt.handleUrl(main, "wt://page/pagefaqs_", null);
        RichContentActivity faqs = Robolectric.buildActivity(RichContentActivity.class, started(main)).setup().get();
        idle();
        assertEquals("FAQs", faqs.getTitle().toString());
        assertEquals(indexUrl("pagefaqs_"), shownUrl(faqs));

        // With no module shown on start and no home screen, the start page is shown
        JSONArray modules = new JSONObject(AssetReader.readFileAsString(app, "app.json")).getJSONObject("menu").getJSONArray("modules");
        // Taken from the app.json asset, the first menu module loses show_on_start, and only the
        // pages module is enabled, so the new main activity has neither a start module nor a home
        // screen.
        modules.getJSONObject(0).remove("show_on_start");
        cms.setTheme("menu.modules", modules);
        cms.setTheme("enabled_modules", new JSONArray("[\"pages\"]"));
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The content frame holds a RichContentFragment in place of a module screen.
        Fragment shown = start.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(RichContentFragment.class, shown.getClass());
        assertEquals("About", start.getTitle().toString());
        assertEquals(indexUrl("page-about"), shownUrl(start));
    }

    @Test
    public void linksGoWhereThePageSendsThem() throws Exception
    {
        cms.installContent();
        // Cleared because this test opens files through FileProvider, whose cache may still point
        // to the storage folder of an earlier test.
        freshFileProvider();
        RichContentActivity about = open(RichContentActivity.class, "page-about");

        assertTrue(tapLink(about, "wt://place/place-old-church"));
        Intent next = started(about);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(PAGE_ID));

        // A mailto link becomes ACTION_SEND: the address fills EXTRA_EMAIL, and the subject and cc
        // query values go into their extras decoded, %20 becoming a space.
        tapLink(about, "mailto:info@example.org?subject=Opening%20times&cc=office@example.org");
        next = started(about);
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertArrayEquals(new String[]{"info@example.org"}, next.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Opening times", next.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"office@example.org"}, next.getStringArrayExtra(Intent.EXTRA_CC));
        // With activity checking on, starting an intent that no activity resolves throws; the
        // assertion shows the tap still counts as handled.
        shadowOf(app).checkActivities(true);
        try {
            assertTrue(tapLink(about, "mailto:info@example.org"));
        } finally {
            // Turned off in finally, so the later steps can start intents that no activity
            // resolves.
            shadowOf(app).checkActivities(false);
        }

        tapLink(about, "file:///sdcard/birdsong.m4a");
        assertEquals("audio/*", started(about).getType());

        // A web link goes to an outside viewer as ACTION_VIEW with the same URL.
        tapLink(about, "https://example.org/visit");
        next = started(about);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/visit", next.getDataString());

        // A PDF goes to a viewer through the FileProvider, which serves the file itself
        File pdf = new File(page("page-about").getContentsPath(), "documents/leaflet.pdf");
        // A small file with a PDF header is written into the page's documents folder, so the
        // provider has content to serve.
        Files.write(pdf.toPath(), "%PDF-1.4 leaflet".getBytes("UTF-8"));
        tapLink(about, Uri.fromFile(pdf).toString());
        next = started(about);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("content", next.getData().getScheme());
        assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the ContentResolver shows the URI resolves to the bytes written; the \A
        // delimiter reads the whole stream as one token.
        try (InputStream in = app.getContentResolver().openInputStream(next.getData())) {
            assertEquals("%PDF-1.4 leaflet", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // An image of the page opens in ImageViewActivity, whose first content child shows the
        // decoded bitmap.
        File image = new File(page("page-about").getContentsPath(), "images/gallery_0.png");
        tapLink(about, Uri.fromFile(image).toString());
        next = started(about);
        assertEquals(ImageViewActivity.class.getName(), screen(next));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, next).setup().get();
        ImageView imageView = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(imageView.getDrawable() instanceof BitmapDrawable);

        // the hide's gallery [bird-hide, bird-hide_fade] is stored as gallery_0 and gallery_1_fade
        File fade = new File(page("place-bird-hide").getContentsPath(), "images/gallery_1_fade.png");
        tapLink(about, Uri.fromFile(fade).toString());
        next = started(about);
        // A name ending in _fade opens the fader instead, passing the file's absolute path.
        assertEquals(ImageFaderActivity.class.getName(), screen(next));
        assertEquals(fade.getAbsolutePath(), next.getStringExtra(ImageFaderActivity.EXTRA_IMAGE_PATH));
        ImageFaderActivity fader = Robolectric.buildActivity(ImageFaderActivity.class, next).setup().get();
        // Both layers of the fader carry a bitmap, and the slider is shown.
        assertTrue(((ImageView) fader.findViewById(R.id.places_fader_top)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) fader.findViewById(R.id.places_fader_bottom)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, fader.findViewById(R.id.places_fader_slider).getVisibility());

        // sms::number::confirmation::text asks first; an empty confirmation sends at once
        ShadowAlertDialog.reset();
        tapLink(about, "sms::70070::Give%20%C2%A35%20to%20the%20trail%3F::WALK5");
        // Nothing starts until the confirmation is accepted.
        assertNull(started(about));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is shown URL-decoded.
        assertEquals("Give £5 to the trail?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next = started(about);
        // The number becomes an sms: URI, and the last part goes into the sms_body extra.
        assertEquals("sms:70070", next.getDataString());
        assertEquals("WALK5", next.getStringExtra("sms_body"));
        // The empty third part skips the dialog, so the intent is started at once.
        tapLink(about, "sms::70070::::WALK10");
        assertEquals("WALK10", started(about).getStringExtra("sms_body"));

        // A page link marked reuseview swaps the page in place
        tapLink(about, "wt://page/pagefaqs_?reuseview");
        // No new screen is started; the same activity changes its title and its WebView URL.
        assertNull(started(about));
        assertEquals("FAQs", about.getTitle().toString());
        assertEquals(indexUrl("pagefaqs_"), shownUrl(about));
    }

    @Test
    public void documentsOfAnUnsyncedSectionWaitForPartialSync() throws Exception
    {
        // Points the updater at the test server and turns partial sync on. Building
        // MagnusUpdaterActivity then runs it, and TestCms.waitForDialog waits for a dialog before
        // going on.
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        cms.setTheme("modules.partial_sync.enabled", true);
        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        TestCms.waitForDialog();
        freshFileProvider();
        // The document exists on disk, so only the state of the section can hold it back.
        File pdf = new File(page("place-visitor-centre").getContentsPath(), "documents/map.pdf");
        Files.write(pdf.toPath(), "%PDF".getBytes("UTF-8"));

        RichContentActivity about = open(RichContentActivity.class, "page-about");
        // The missing-resources marker stays hidden while the page shown belongs to no unsynced
        // section.
        View missing = about.findViewById(R.id.imgMissingResources);
        assertEquals(View.GONE, missing.getVisibility());

        // The visitor centre is in a section not downloaded yet
        tapLink(about, "wt://page/place-visitor-centre?reuseview");
        assertEquals("Visitor centre", about.getTitle().toString());
        // The marker now shows, and a document link brings up a Missing Resource dialog instead of
        // starting a viewer.
        assertEquals(View.VISIBLE, missing.getVisibility());
        ShadowAlertDialog.reset();
        tapLink(about, Uri.fromFile(pdf).toString());
        assertNull(started(about));
        assertEquals("Missing Resource", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Tapping the marker opens partial sync with the page's section preselected.
        missing.performClick();
        Intent next = started(about);
        assertEquals(PartialSyncActivity.class.getName(), screen(next));
        assertEquals("start-to-middle", next.getStringExtra("PRESELECT_SECTION"));

        // Back on a page with no section, documents open again
        tapLink(about, "wt://page/page-about?reuseview");
        assertEquals(View.GONE, missing.getVisibility());
        tapLink(about, Uri.fromFile(pdf).toString());
        // Documents open in a viewer again.
        assertEquals(Intent.ACTION_VIEW, started(about).getAction());
    }

    @Test
    public void additionalContentBarOpensItsItems() throws Exception
    {
        cms.installContent();
        // Additional content is keyed by page id. page-about has one item; place-old-church is
        // marked only_on_location and has three items, the third without a url.
        cms.setTheme("modules.additional_content", new JSONObject("{"
                + "\"page-about\": {\"items\": [{\"title\": \"The old church\", \"subtitle\": \"A ruin\", \"icon\": \"menu_places\", \"url\": \"wt://place/place-old-church\"}]},"
                + "\"place-old-church\": {\"only_on_location\": true, \"title\": \"More here\", \"subtitle\": \"Two things to see\", \"items\": ["
                + "{\"title\": \"About the guide\", \"url\": \"wt://page/page-about\"}, {\"title\": \"Bird hide\", \"url\": \"wt://place/place-bird-hide\"}, {\"title\": \"Coming soon\"}]}}"));

        // One item: the bar opens it at once
        RichContentActivity about = open(RichContentActivity.class, "page-about");
        View bar = about.findViewById(R.id.lytAdditionalContentBar);
        // With one item, the bar shows that item's own title and subtitle.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("The old church", ((TextView) about.findViewById(R.id.txtAdditionalContentCTATitle)).getText().toString());
        assertEquals("A ruin", ((TextView) about.findViewById(R.id.txtAdditionalContentCTASubtitle)).getText().toString());
        bar.performClick();
        idle();
        Intent next = started(about);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-old-church", next.getStringExtra(PAGE_ID));
        // The bar follows the page swapped in place
        tapLink(about, "wt://page/pagefaqs_?reuseview");
        // The swapped-in page has no entry in additional content, so the bar hides.
        assertEquals(View.GONE, bar.getVisibility());

        // Several items, only near the place: the bar opens the list
        LocationManager lm = gps();
        // GPS is turned on and a far fix is given before the place opens, so the bar starts
        // hidden.
        moveTo(lm, FAR_AWAY);
        PlaceActivity church = open(PlaceActivity.class, "place-old-church");
        bar = church.findViewById(R.id.lytAdditionalContentBar);
        assertEquals(View.GONE, bar.getVisibility());
        moveTo(lm, OLD_CHURCH);
        // A fix at the church shows the bar on the screen that is already open, through its
        // location updates.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("More here", ((TextView) church.findViewById(R.id.txtAdditionalContentCTATitle)).getText().toString());
        assertEquals("Two things to see", ((TextView) church.findViewById(R.id.txtAdditionalContentCTASubtitle)).getText().toString());
        bar.performClick();
        next = started(church);
        assertEquals(AdditionalContentActivity.class.getName(), screen(next));
        AdditionalContentActivity list = Robolectric.buildActivity(AdditionalContentActivity.class, next).setup().get();
        idle();
        assertEquals("Old church", list.getTitle().toString());
        ListView rows = list.findViewById(R.id.elementList);
        // The list has only two rows; the item without a url is left out.
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is the bird hide.
        shadowOf(rows).performItemClick(1);
        next = started(list);
        assertEquals(PlaceActivity.class.getName(), screen(next));
        assertEquals("place-bird-hide", next.getStringExtra(PAGE_ID));

        moveTo(lm, FAR_AWAY);
        // Moving away from the place hides the bar again.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
