/*
 * Sets up app-wide services once when the process starts: logging, analytics, web content
 * debugging, the upload namespace, language, theme, beacons and a Firebase messaging topic. The
 * theme is loaded from the assets file before the beacon check, because that check reads a flag
 * from the loaded theme. attachBaseContext installs MultiDex before onCreate runs. A static last
 * known location and an update-check flag are kept for other code to read and set.
 */
package uk.co.lanbetro.core.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.thefinestartist.Base;

import net.gotev.uploadservice.UploadService;

import org.json.JSONException;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.analytics.FirebaseService;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.theme.Theme;

public class BaseApplication extends Application {
    /**
     * Public and static, so any code may assign it; getLastLoc returns it, and it stays null until
     * something sets it.
     */
    public static Location mLastKnownLocation;
    /**
     * Starts false in each new process and changes only through setUpdateCheckRun.
     */
    private boolean mIsUpdateCheckRun = false;

    public BaseApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.usePrinter(Log.ANDROID, false);

        // Configure analytics
        AnalyticsManager.INSTANCE.addService(new FirebaseService(this));

        Base.initialize(this);

        // Web content debugging is switched on only for debuggable builds, and only on KitKat or
        // later, where this WebView call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        UploadService.NAMESPACE = "uk.co.lanbetro.stmagnusway";

        // Ensure Localiser is configured
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);

        // Load theme
        try {
            // A malformed JSON asset only prints a stack trace, and start-up carries on with
            // whatever the theme holds.
            Theme.getInstance().configureFromFileInAssets(this, "app.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Start BeaconManager
        if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            // setup is called before updateAndStart, and it is given the application context
            // rather than this instance.
            BeaconManager.INSTANCE.setup(getApplicationContext());
            BeaconManager.INSTANCE.updateAndStart();
        }

        // Firebase Messaging setup
        try {
            // Catching IllegalStateException lets a build without Firebase messaging configured
            // log a warning instead of failing start-up.
            FirebaseMessaging.getInstance().subscribeToTopic("main_channel");
        } catch (IllegalStateException e) {
            Log.w("This app not enabled for Firebase messaging");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed after super.attachBaseContext and before onCreate, so classes in
        // secondary dex files can load during start-up.
        MultiDex.install(this);
    }

    public static Location getLastLoc() {
        if (mLastKnownLocation == null) {
            return null;
        }
        return mLastKnownLocation;
    }

    public boolean isUpdateCheckRun() {
        return this.mIsUpdateCheckRun;
    }

    public void setUpdateCheckRun(boolean isUpdateCheckRun) {
        this.mIsUpdateCheckRun = isUpdateCheckRun;
    }
}
