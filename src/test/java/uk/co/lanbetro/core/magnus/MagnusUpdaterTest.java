package uk.co.lanbetro.core.magnus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterDatabase;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagnusUpdaterTest
{
    private TestCms cms;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        cms = TestCms.start(true);
        cms.setTheme("modules.updater.type", "stmagnus");
        cms.setTheme("modules.updater.download_url", cms.server.getBaseUrl() + "/magnus");
        cms.setTheme("modules.partial_sync.enabled", true);
    }

    @After
    public void tearDown()
    {
        cms.stop();
    }

    @Test
    public void explore() throws Exception
    {
        ActivityController<MagnusUpdaterActivity> c = Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        AlertDialog dialog = TestCms.waitForDialog();
        System.out.println("MSG " + shadowOf(dialog).getMessage());
        try (Stream<java.nio.file.Path> s = Files.walk(StorageManager.INSTANCE.getDir(ctx).toPath())) { s.forEach(p -> System.out.println("F " + p)); }
        for (DownloadableAsset a : new MagnusUpdaterDatabase(ctx).assetsInSections(Arrays.asList("start-to-middle", "middle-to-end", "__media", "_pages")))
            System.out.println("DB " + a.getPath() + " <- " + a.getUrl() + " " + a.getParent() + " " + a.getLastUpdated());
    }
}
