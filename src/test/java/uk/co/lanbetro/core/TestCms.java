// Usage (in a Robolectric test, after the application exists): TestCms cms = TestCms.start(false);
// (true: serves a temp copy you may edit under cms.dir); cms.setTheme("modules.x.enabled", true) edits the theme.
// cms.installContent() runs the app's own UpdaterActivity to its completion dialog and returns it; cms.stop() in @After.
package uk.co.lanbetro.core;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import cmsstub.CmsServer;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.robolectric.Shadows.shadowOf;

public class TestCms
{
    public static final File CONTENT = new File("stubs/cms-content");

    public final File dir;
    public final CmsServer server;
    private JSONObject mTheme;

    private TestCms(File dir) throws IOException
    {
        this.dir = dir;
        server = new CmsServer(dir, 0);
        server.start();
    }

    /** Starts a server over stubs/cms-content (or a temp copy of it) and points the Theme at it. */
    public static TestCms start(boolean copy) throws Exception
    {
        TestCms cms = new TestCms(copy ? copyOf(CONTENT) : CONTENT);
        cms.pointTheme();
        return cms;
    }

    /** Reloads app.json with its CMS URLs rewritten to this server. */
    public void pointTheme() throws Exception
    {
        String json = AssetReader.readFileAsString(RuntimeEnvironment.getApplication(), "app.json");
        mTheme = new JSONObject(json.replace("http://localhost:8765", server.getBaseUrl()));
        Theme.getInstance().configureFromString(mTheme.toString());
    }

    /** Sets one theme value (dotted key, e.g. "modules.updater.key") on top of the rewritten app.json. */
    public void setTheme(String key, Object value) throws Exception
    {
        String[] parts = key.split("\\.");
        JSONObject object = mTheme;
        for (int i = 0; i < parts.length - 1; i++) {
            object = object.getJSONObject(parts[i]);
        }
        object.put(parts[parts.length - 1], value);
        Theme.getInstance().configureFromString(mTheme.toString());
    }

    /** Runs UpdaterActivity until its completion (or any) dialog shows, then closes it; returns the dialog. */
    public AlertDialog installContent() throws Exception
    {
        ShadowAlertDialog.reset();
        LanbeTroBundleManager.clearCache();
        ActivityController<UpdaterActivity> controller = Robolectric.buildActivity(UpdaterActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        controller.pause().stop().destroy();
        return dialog;
    }

    /** Idles the main looper until an alert dialog shows (30 s at most). */
    public static AlertDialog waitForDialog() throws Exception
    {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Idles the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the condition");
            }
            Thread.sleep(20);
        }
    }

    /** How many receivers of the app's local broadcasts listen for the action. */
    public static int receivers(String action) throws Exception
    {
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> registered = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return registered == null ? 0 : registered.size();
    }

    public void stop()
    {
        server.stop();
    }

    private static File copyOf(File source) throws IOException
    {
        Path target = Files.createTempDirectory("cms-content");
        target.toFile().deleteOnExit();
        try (Stream<Path> paths = Files.walk(source.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(source.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        return target.toFile();
    }

    /** Reads a file of the content folder as text (for tests that edit a copy). */
    public String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String name, String text) throws IOException
    {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
