/*
 * Round-trips bundles through the page and trail writers and LanbeTroBundleManager, and checks the
 * bundle version registry. Every writer is built over a BundleFileManager rooted at the
 * StorageManager directory, so all writers and the manager share one tree. One test writes two
 * places, a page and a trail and reads every field back. A second test renders body items into
 * index.html and compares the exact markup. A third saves registry state with one
 * PreferencesBundleRegistry and loads it with a new one. The manager's cache is cleared before
 * each test so that no bundle read earlier is served from memory.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BundleWritersTest {
    private Context ctx() { return RuntimeEnvironment.getApplication(); }

    private FileManager files() {
        // Builds a new file manager on each call. All of them point at the same storage directory,
        // so bundles from separate writers land side by side.
        return new BundleFileManager(ctx(), StorageManager.INSTANCE.getDir(ctx()).getAbsolutePath());
    }

    private PageBundleWriter pageWriter() {
        PageBundleWriter writer = new PageBundleWriter(files());
        // The language is part of each written path, as in PageBundles/page-html/en/contents/audio
        // in the HTML test.
        writer.language = "en";
        return writer;
    }

    /**
     * The title is derived from the id, so "place-1" gets "Title place-1", which the reads below
     * compare against.
     */
    private PageBundle place(String id, int order, String[] groups) {
        PageBundle place = new PageBundle(null, id, "place");
        place.setTitle("Title " + id);
        place.setOrder(order);
        place.setBadgeGroups(groups);
        return place;
    }

    @Before public void clear() { LanbeTroBundleManager.clearCache(); }

    /**
     * Writes every field the writers carry, then checks that the manager returns each value
     * unchanged, along with the values it derives such as the pin name, the ordering and the
     * waypoint index.
     */
    @Test public void writtenBundlesComeBackFromTheManager() {
        PageBundle place = place("place-1", 2, new String[]{"Red Sea", "history"});
        place.setSection("start-to-middle");
        place.setApplicableContentThemeIds(Arrays.asList("tour1", "tour2"));
        place.setLatitude(57.5);
        place.setLongitude(-2.25);
        place.setTriggerRadius(40);
        place.setPinOnly(true);
        place.setIncludeInDefaultMap(false);
        place.setMediaLibraryPin("lib_pin");
        place.setBeaconId("beacon-7");
        place.setSubtitle("Sub");
        // Places carry no body items or assets here, so only their metadata is written.
        pageWriter().writeBundle(place, new ArrayList<>(), new ArrayList<>());
        pageWriter().writeBundle(place("place-2", 0, new String[0]), new ArrayList<>(), new ArrayList<>());
        PageBundle page = new PageBundle(null, "page-about", "page");
        page.setTitle("About");
        page.setOrder(1);
        pageWriter().writeBundle(page, new ArrayList<>(), new ArrayList<>());

        TrailBundle trail = new TrailBundle(null, "trail-1", 3, 1);
        trail.setTitle("Coast path");
        trail.setSection("middle-to-end");
        trail.setLatitude(56.1);
        trail.setLongitude(-3.2);
        trail.setDescription("Along the shore");
        trail.setSummary("Short");
        trail.setTimeTaken("2 hours");
        trail.setDistance("5 km");
        trail.setIncludeInDefaultMap(false);
        trail.setBadgeGroups(new String[]{"walks"});
        trail.setPin("pin_trail");
        trail.setMediaLibraryWaypointPinName("wp_pin");
        trail.setMediaLibraryTrailStartPinName("start_pin");
        Map<Integer, String> waypointPlaces = new HashMap<>();
        waypointPlaces.put(1, "place-1");
        trail.setWaypointPlaceMap(waypointPlaces);
        DefinedWaypoint first = new DefinedWaypoint("Gate", "Start here", 56.0, -3.0);
        DefinedWaypoint second = new DefinedWaypoint("Castle", "The castle", 56.2, -3.4);
        second.setPlaceBundleId("place-1");
        trail.setDefinedWaypoints(Arrays.asList(first, second));
        TrailBundleWriter trailWriter = new TrailBundleWriter(files());
        trailWriter.language = "en";
        trailWriter.writeBundle(trail);

        // This line uses PageBundle.CONTAINER while the reads below use the literal "PageBundles".
        // Both must reach the same folder for the test to pass.
        PageBundle p = LanbeTroBundleManager.getBundle(ctx(), "place-1", PageBundle.CONTAINER, "place", PageBundle.class);
        assertTrue(p.isPlace());
        assertEquals("Title place-1", p.getTitle());
        assertEquals(2, p.getOrder());
        assertEquals("start-to-middle", p.getSection());
        assertEquals(Arrays.asList("tour1", "tour2"), p.getApplicableContentThemeIds());
        assertEquals(57.5, p.getLatitude(), 0);
        assertEquals(-2.25, p.getLongitude(), 0);
        assertEquals(40, p.getTriggerRadius(), 0);
        assertTrue(p.isPinOnly());
        assertFalse(p.isIncludeInDefaultMap());
        assertArrayEquals(new String[]{"Red Sea", "history"}, p.getBadgeGroups());
        // The pin name is derived from the badge groups: "Red Sea" and "history" give pin_redsea.
        // The second place has no groups and gets pin_generic.
        assertEquals("pin_redsea", p.getPinName());
        assertEquals("lib_pin", p.getMediaLibraryPin());
        assertEquals("beacon-7", p.getBeaconId());
        assertEquals("Sub", p.getSubtitle());
        assertEquals("pin_generic", LanbeTroBundleManager.getBundle(ctx(), "place-2", "PageBundles", "place", PageBundle.class).getPinName());

        PageBundle about = LanbeTroBundleManager.getBundle(ctx(), "page-about", "PageBundles", "page", PageBundle.class);
        assertTrue(about.isPage());
        assertEquals("About", about.getTitle());
        // Asking for the page with the type "place" gives null rather than the page. An unknown id
        // with no type filter also gives null.
        assertNull(LanbeTroBundleManager.getBundle(ctx(), "page-about", "PageBundles", "place", PageBundle.class));
        assertNull(LanbeTroBundleManager.getBundle(ctx(), "missing", "PageBundles", null, PageBundle.class));

        List<String> places = new ArrayList<>();
        for (PageBundle b : LanbeTroBundleManager.getBundles(ctx(), "PageBundles", "place", PageBundle.class)) places.add(b.getBundleId());
        // Places come back in ascending order: place-2 (order 0) before place-1 (order 2). With a
        // null type the page, at order 1, falls between them.
        assertEquals(Arrays.asList("place-2", "place-1"), places);
        List<String> all = new ArrayList<>();
        for (PageBundle b : LanbeTroBundleManager.getBundles(ctx(), "PageBundles", null, PageBundle.class)) all.add(b.getBundleId());
        assertEquals(Arrays.asList("place-2", "page-about", "place-1"), all);

        TrailBundle t = LanbeTroBundleManager.getBundles(ctx(), TrailBundle.CONTAINER, null, TrailBundle.class).get(0);
        // The list read and the single read return the very same object, so the manager keeps one
        // instance per bundle until clearCache.
        assertSame(t, LanbeTroBundleManager.getBundle(ctx(), "trail-1", "Trails", "trail", TrailBundle.class));
        assertEquals("Coast path", t.getTitle());
        // Version 3 and order 1 are the last two constructor arguments.
        assertEquals(3, t.getVersion());
        assertEquals(1, t.getOrder());
        assertEquals("middle-to-end", t.getSection());
        assertEquals(56.1, t.getLatitude(), 0);
        assertEquals(-3.2, t.getLongitude(), 0);
        assertEquals("Along the shore", t.getDescription());
        assertEquals("Short", t.getSummary());
        assertEquals("2 hours", t.getTimeTaken());
        assertEquals("5 km", t.getDistance());
        assertFalse(t.isIncludeInDefaultMap());
        assertArrayEquals(new String[]{"walks"}, t.getBadgeGroups());
        assertEquals("pin_trail", t.getPin());
        assertEquals("wp_pin", t.getMediaLibraryWaypointPinName());
        assertEquals("start_pin", t.getMediaLibraryTrailStartPinName());
        assertEquals(waypointPlaces, t.getWaypointPlaceMap());
        assertEquals(2, t.getDefinedWaypoints().size());
        DefinedWaypoint w = t.getDefinedWaypoints().get(1);
        assertEquals("Castle", w.getName());
        assertEquals("The castle", w.getSummary());
        assertEquals(56.2, w.getLatitude(), 0);
        assertEquals(-3.4, w.getLongitude(), 0);
        assertEquals("place-1", w.getPlaceBundleId());
        // A waypoint with no place set reads back as null, not an empty string.
        assertNull(t.getDefinedWaypoints().get(0).getPlaceBundleId());
        // Index 1 is both the key for place-1 in waypointPlaces and the position of the defined
        // waypoint linked to place-1.
        assertEquals(1, t.getWaypointIndexForLinkedPlace(p));
    }

    /**
     * Renders one body item of each kind into index.html and compares the whole document. This
     * fixes the markup and the local file names that each item produces.
     */
    @Test public void pageHtmlCarriesTheBodyItems() throws Exception {
        List<BundleBodyItem> items = new ArrayList<>();
        // Each [[button class label]] shortcode becomes a button element with that class, and the
        // text around it is kept.
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'html', data:'<p>Hi</p>[[button primary Go now]] and [[button small Stop]]'}")));
        // The caption's surrounding spaces are trimmed in the output, which shows "Birdsong".
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'audio', data:'http://cms/a.mp3', caption:' Birdsong '}")));
        items.add(new BundleBodyItem(BodyItemType.DOCUMENT, "12 KB", new DownloadableAsset("guide.pdf", "http://cms/guide.pdf", DownloadableAsset.ContentType.Document), "Guide", new HashMap<>()));
        // The image's caption is ignored in favour of its properties title. The apostrophe in that
        // title is escaped as &apos; inside the alt attribute.
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'image', data:'http://cms/i.jpg', caption:'ignored', properties:{title:\"Owner's view\"}}")));
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'youtube', data:'https://www.youtube.com/watch?v=abc123'}")));
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'collapse', data:'<p>Hidden</p>', revealHeader:'Show more', hideHeader:'Show less'}")));
        // An item of type map adds nothing to the output.
        items.add(BundleBodyItem.Companion.fromJson(new JSONObject("{type:'map', data:'unsupported'}")));
        // The top gallery asset is rendered as a slider at the start of the body, ahead of every
        // body item. The separate audio asset adds no markup of its own.
        DownloadableAsset top = new DownloadableAsset("gallery_0.jpg", "http://cms/g.jpg", DownloadableAsset.ContentType.TopGalleryImage);
        top.setCaption("Top");
        DownloadableAsset other = new DownloadableAsset("a.mp3", "http://cms/a.mp3", DownloadableAsset.ContentType.Audio);

        PageBundle page = new PageBundle(null, "page-html", "page");
        page.setTitle("Html");
        // writeBundle returns the content folders by type, relative to the storage root.
        Map<BundleWriter.PathType, String> paths = pageWriter().writeBundle(page, items, Arrays.asList(top, other));
        assertEquals("PageBundles/page-html/en/contents/audio", paths.get(BundleWriter.PathType.Audio));

        PageBundle read = LanbeTroBundleManager.getBundle(ctx(), "page-html", "PageBundles", "page", PageBundle.class);
        String html = new String(Files.readAllBytes(new File(read.getContentsPath(), "index.html").toPath()), "UTF-8");
        assertEquals("<html><head></head><body>"
                + "<div class='gallery-slider'><ul><li><a href='images/gallery_0.jpg'><img alt='Top' src='images/gallery_0.jpg' /></a></li></ul></div>"
                + "<p>Hi</p><button class='primary'>Go now</button> and <button class='small'>Stop</button>"
                + "<div class='app-audio'><audio src='audio/http_____cms_a.mp3' controls></audio>Birdsong</div>"
                + "<div class='app-document'><a href='documents/guide.pdf'>Guide</a> - 12 KB</div>"
                + "<div class='gallery-slider'><ul><li><a href='images/http_____cms_i.jpg'><img alt='Owner&apos;s view' src='images/http_____cms_i.jpg' /></a></li></ul></div>"
                + "<div class='youtube'><iframe src='https://www.youtube.com/embed/abc123' frameborder='0' allowfullscreen></iframe></div>"
                + "<div class='collapsible mceNonEditable'><p class='collapsed-title mceEditable highlight-uneditable'>Show more</p><p class='expanded-title mceEditable highlight-uneditable'>Show less</p><div class='content mceEditable'><p>Hidden</p></div></div>"
                + "</body></html>", html);
        // All four media folders are created even though no video item was given.
        for (String folder : new String[]{"audio", "images", "video", "documents"}) {
            assertTrue(folder, new File(read.getContentsPath(), folder).isDirectory());
        }
    }

    @Test public void registryTellsChangesAndUpdatesAndKeepsThem() {
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(ctx());
        registry.load();
        // In an empty registry, any bundle counts as changed and new, and any date requires an
        // update.
        assertTrue(registry.hasBundleChanged("place-1", "v1"));
        assertTrue(registry.isBundleNew("place-1"));
        assertTrue(registry.isUpdateRequired(new Date(1000)));
        registry.registerBundle("place-1", "v1");
        registry.updateLastModifiedDate(new Date(5000));
        registry.save();

        // A new instance that loads after save sees the registered version and date, so the state
        // lives in preferences rather than in the object.
        PreferencesBundleRegistry again = new PreferencesBundleRegistry(ctx());
        again.load();
        assertFalse(again.hasBundleChanged("place-1", "v1"));
        assertTrue(again.hasBundleChanged("place-1", "v2"));
        // An id that was never registered counts as changed.
        assertTrue(again.hasBundleChanged("place-9", "v1"));
        assertFalse(again.isBundleNew("place-1"));
        // An update is required only for a date strictly after the stored 5000 ms: 6000 requires
        // one, while 4000 and 5000 do not.
        assertTrue(again.isUpdateRequired(new Date(6000)));
        assertFalse(again.isUpdateRequired(new Date(4000)));
        assertFalse(again.isUpdateRequired(new Date(5000)));
    }
}
