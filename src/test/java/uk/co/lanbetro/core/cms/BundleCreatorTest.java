/*
 * Checks that a second content install, run after the CMS content has changed, rewrites only the
 * bundles that changed. The test installs content from a TestCms and backdates every page, place
 * and trail bundle file to one fixed time. It then removes one place from content.json, renames
 * another, touches the server and installs again. Finally it checks the completion dialog, the
 * removed bundle's folder, the renamed bundle's title, and uses the file timestamps to show that
 * no other bundle file was written again.
 */
package uk.co.lanbetro.core.cms;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundleCreatorTest
{
    /**
     * Past modification time, in milliseconds since the epoch, stamped on every bundle file after
     * the first install. Any file the second install writes will then show a different time.
     */
    private static final long OLD = 1000000000000L;

    private TestCms cms;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a fresh CMS, which tearDown stops, so nothing served here carries into
        // the next test.
        cms = TestCms.start(true);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void secondRunKeepsUnchangedBundlesRewritesChangedAndDeletesUnlisted() throws Exception
    {
        cms.installContent();
        File root = StorageManager.INSTANCE.getDir(ctx);
        // Backdating has to happen before the content edit and the second install. Otherwise newly
        // written files could not be told apart from untouched ones.
        for (Path file : bundleFiles(root)) {
            file.toFile().setLastModified(OLD);
        }

        JSONObject content = new JSONObject(cms.read("content.json"));
        JSONArray places = content.getJSONObject("places").getJSONArray("data");
        // Walks backwards so that removing entry i does not shift the entries still to be visited.
        for (int i = places.length() - 1; i >= 0; i--) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("id").equals("-bird-hide")) {
                places.remove(i);
            } else if (place.getString("id").equals("-visitor-centre")) {
                place.put("name", "Visitor centre and cafe");
            }
        }
        cms.write("content.json", content.toString());
        // Touched after content.json is written, so the second install runs against the edited
        // content.
        cms.server.touch();

        AlertDialog dialog = cms.installContent();
        // The message must equal the localised "UpdaterUpdateCompleteBody" string, which shows the
        // second install ran through to completion.
        assertEquals(Localiser.INSTANCE.stringForIdentifier("UpdaterUpdateCompleteBody"), shadowOf(dialog).getMessage().toString());

        // The place that was removed from the list has its bundle folder deleted.
        assertFalse(new File(root, "PageBundles/place-bird-hide").exists());
        PageBundle changed = LanbeTroBundleManager.getBundle(ctx, "place-visitor-centre", "PageBundles", "place", PageBundle.class);
        assertEquals("Visitor centre and cafe", changed.getTitle());

        // Nothing else of the places, pages and trails was written or downloaded again
        List<Path> rewritten = bundleFiles(root).stream()
                .filter(file -> file.toFile().lastModified() != OLD && !file.toString().contains("place-visitor-centre"))
                .collect(Collectors.toList());
        // An empty list means every file except the renamed place's files still carries the OLD
        // timestamp.
        assertEquals(List.of(), rewritten);
    }

    /** The files of the page, place and trail bundles (the media library is shared, so left out). */
    private static List<Path> bundleFiles(File root) throws Exception
    {
        // Walks both folders recursively. Try-with-resources closes the concatenated stream, which
        // also closes the two directory walks it joins.
        try (Stream<Path> paths = Stream.concat(Files.walk(new File(root, "PageBundles").toPath()), Files.walk(new File(root, "Trails").toPath()))) {
            return paths.filter(Files::isRegularFile).filter(file -> !file.toString().contains("medialibrary_")).collect(Collectors.toList());
        }
    }
}
