package uk.co.lanbetro.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher as a device does and prints its view tree with its texts (on a
 * first run, onboarding); then, with onboarding done, launches it again, follows it to the main
 * screen, prints that, opens the drawer and prints that too. With -Drobolectric.graphicsMode=NATIVE
 * it also writes PNG screenshots under target/screenshots. Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Activity activity = launch(launcher);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        screenshot(activity, activity.getClass().getSimpleName());

        // Onboarding done, as onboardingFinished records it when the content download is optional
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(context);
        registry.load();
        registry.updateLastModifiedDate(new Date(3600000));
        registry.save();

        activity = launch(launcher);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        screenshot(activity, activity.getClass().getSimpleName());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== drawer");
            print(drawer, "");
            screenshot(activity, activity.getClass().getSimpleName() + "-drawer");
        }
    }

    /**
     * Creates the activity the intent names; one that finishes in onCreate is not started, as on a
     * device, and the activity it started is launched in its place.
     */
    private static Activity launch(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        if (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            controller.destroy();
            return launch(next);
        }
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception
    {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
