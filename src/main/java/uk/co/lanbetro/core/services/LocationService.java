/*
 * Runs as a foreground service that checks each improved device location against the loaded place
 * bundles. For places inside their trigger radius it records a visit, broadcasts the entry, and
 * notifies the user at most once per place per day. Beacon events from a local broadcast or from
 * the beacon handler follow the same placeEntered path, matched on a place's beacon id.
 * onStartCommand creates the location helper and beacon manager only on the first normal start,
 * guarded by mInitialised, and reloads the places on every start. Theme flags decide whether
 * location alerts, beacons, auto check-in and active-trail filtering apply.
 */
package uk.co.lanbetro.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import trikita.log.Log;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.BeaconPoiHandler;
import uk.co.lanbetro.core.modules.beacons.NBeaconManager;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.theme.Theme;

public class LocationService extends Service implements LocationHelper.LocationHelperDelegate {

    /**
     * Provider name for the synthetic Location objects built from place coordinates; they exist
     * only so that distanceTo can measure against them.
     */
    private static final String FAKE_LOCATION_PROVIDER = "geocoded";
    private static final int NOTIFY_ID = 1;
    /**
     * Id of the ongoing foreground notification; the same id and notification are handed to the
     * beacon manager in onStartCommand.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;
    /**
     * Set on the intent behind the notification's stop action, which makes onStartCommand stop the
     * service instead of starting it.
     */
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "EXTRA_STARTED_FROM_NOTIFICATION";
    public static final String INTENT_PLACE_FOUND = "PLACE_FOUND";
    /**
     * Sent by placeEntered without extras and also received by mBeaconReceiver, where only intents
     * carrying a beacon id are acted on.
     */
    public static final String BROADCAST_PLACE_ENTERED = "BROADCAST_PLACE_ENTERED";
    public static final String EXTRA_PLACE_NAME = "PLACE_NAME";
    public static final String EXTRA_PLACE_ID = "PLACE_ID";
    public static final String EXTRA_BEACON_ID = "BEACON_ID";

    public LocationService() {
    }

    private LocationHelper mLocationHelper;
    /**
     * Null until refreshPlaces runs, so both matching paths check for null before iterating.
     */
    private List<PageBundle> mPlaces;
    private NotificationManager mNotificationManager;
    /**
     * Baseline for isBetterLocation; null until the first accepted update and replaced only by
     * accepted updates.
     */
    private Location mLastKnown;
    /**
     * Becomes true at the end of the first normal start, so later starts reuse the helper and
     * beacon manager.
     */
    private boolean mInitialised;
    private CheckInManager mCheckInManager;
    private NBeaconManager mBeaconManager;
    private BeaconPoiHandler mBeaconPoiHandler;

    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra(EXTRA_BEACON_ID);
            // placeEntered broadcasts this same action with no beacon id, and this check stops
            // that broadcast from looping back into beaconTriggered.
            if (id != null) {
                beaconTriggered(id);
            }
        }
    };

    /**
     * Starting a trail clears earlier beacon executions and restarts ranging.
     */
    private BroadcastReceiver mTrailStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The beacon manager exists only if beacons were enabled on the first start, so the
            // event is ignored otherwise.
            if (mBeaconManager != null) {
                mBeaconManager.clearExecutions();
                mBeaconManager.startRangingDefaultRegion();
            }
        }
    };

    private static final String TAG = LocationService.class.getName();

    public static final String LOCATION_UPDATE_EVENT = LocationService.class.getName() + ".LOCATION_UPDATE_EVENT";
    public static final String LOCATION_UPDATE_LATITUDE_EXTRA = LocationService.class.getName() + ".latitude";
    public static final String LOCATION_UPDATE_LONGITUDE_EXTRA = LocationService.class.getName() + ".longitude";
    public static final String TRAIL_STARTED_EVENT = LocationService.class.getName() + ".trailStarted";

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCheckInManager = new CheckInManager(this);
        // Registered here and unregistered in onDestroy, which ties both receivers to the
        // service's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTrailStartedReceiver, new IntentFilter(TRAIL_STARTED_EVENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver, new IntentFilter(BROADCAST_PLACE_ENTERED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients start the service and talk to it through local
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopping LocationService");
        if (mLocationHelper != null) {
            mLocationHelper.disconnect();
        }
        if (mBeaconManager != null) {
            mBeaconManager.stop();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrailStartedReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startedFromNotification = false;
        // After a START_STICKY restart the intent can be null, which is treated as a normal start.
        if (intent != null) {
            startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        }
        if (startedFromNotification) {
            // A stop request may be the first command this instance receives, so a helper is
            // created just so that pause can be called on it.
            if (!mInitialised) {
                mLocationHelper = new LocationHelper(this, this);
            }
            mLocationHelper.pause();
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service the user has just
            // stopped.
            return START_NOT_STICKY;
        }

        Log.d(TAG, "Starting location service");

        // onStartCommand runs on every startService call, so objects that must exist only once are
        // built only while mInitialised is false.
        if (!mInitialised) {
            Log.d(TAG, "Initialising location service");
            mLocationHelper = new LocationHelper(this, this);
        }

        // Places are reloaded on every start, so restarting the service picks up changed place
        // bundles.
        refreshPlaces();

        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled")) {
            mLocationHelper.connect();
        }

        Notification notification = getNotification();
        // Promotes the service to the foreground with the ongoing notification, whether or not
        // location alerts are enabled.
        startForeground(NOTIFY_SERVICE_ID, notification);

        if (!mInitialised) {
            if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
                Log.d(TAG, "Creating beacon manager");
                mBeaconManager = new NBeaconManager(this);
                // The beacon manager gets the same notification and id so that both share one
                // foreground notification.
                mBeaconManager.setup(notification, NOTIFY_SERVICE_ID);
                mBeaconPoiHandler = new BeaconPoiHandler(this, mBeaconManager, new BeaconPoiHandler.BeaconPoiListener() {
                    @Override
                    public void beaconTriggered(@NotNull String id) {
                        LocationService.this.beaconTriggered(id);
                    }
                });
            }
        }

        mInitialised = true;

        return START_STICKY;
    }

    private Notification getNotification() {
        Intent notificationIntent = new Intent(this, LocationService.class);
        notificationIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        // Tapping the stop action sends this intent back to onStartCommand; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with the same request code.
        PendingIntent stopServiceIntent = PendingIntent.getService(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent showMainIntent = new Intent(this, MainActivity.class);
        PendingIntent showMainAppIntent = PendingIntent.getActivity(this, 0,
                showMainIntent, 0);

        // Before Android O the builder ignores the channel, so the empty id is never used.
        String channel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }

        String notificationText = Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceShowApp"), showMainAppIntent)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceStop"), stopServiceIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(notificationText))
                .setContentText(notificationText)
                .setContentTitle(Theme.getInstance().getString("app_name"))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_location_service)
                .setWhen(System.currentTimeMillis());
        return notification.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Create notification channel
        String channelName = "Location Service";
        String channelIdentifier = "location_service";
        // IMPORTANCE_LOW keeps the persistent foreground notification from making sound or
        // popping up on screen, while it still shows with its actions.
        NotificationChannel channel = new NotificationChannel(channelIdentifier, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelIdentifier;
    }

    private void refreshPlaces() {
        Log.d(TAG, "Refreshing places for location service");
        // Replaces the whole list, so places removed from the bundles stop triggering after the
        // next start.
        mPlaces =  LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
    }

    @Override
    public void onLocationHelperConnected() {
    }

    @Override
    public boolean locationUpdated(Location location) {
        Log.d(TAG, "New location received");
        boolean found = false;
        // Updates that are not better than mLastKnown are dropped entirely: no place check, no
        // broadcast, and the method returns false.
        if (location != null && LocationUtil.isBetterLocation(location, mLastKnown)) {
            if (mPlaces != null) {
                boolean beaconEnabled = Theme.getInstance().getBoolean("modules.beacons.enabled");
                for (PageBundle place : mPlaces) {
                    // With beacons enabled, places that have a beacon id are left to the beacon
                    // path; with beacons disabled, they are matched by distance like any other
                    // place.
                    if (place.getBeaconId() != null && beaconEnabled) {
                        continue;
                    }
                    // Pin-only places never trigger, by distance or otherwise.
                    if (place.isPinOnly()) {
                        continue;
                    }
                    Location placeLocation = new Location(FAKE_LOCATION_PROVIDER);
                    placeLocation.setLatitude(place.getLatitude());
                    placeLocation.setLongitude(place.getLongitude());

                    // distanceTo returns metres; a place 40 m away with a trigger radius of 50 is
                    // entered, while one exactly 50 m away is not, because the test is strict.
                    float distance = location.distanceTo(placeLocation);
                    // Each place in range calls placeEntered, and found is true when any of them
                    // was.
                    if (distance < place.getTriggerRadius()) {
                        found |= placeEntered(place);
                    }
                }
            }

            // Also published through a static field on BaseApplication so that other code can read
            // the latest accepted location.
            mLastKnown = location;
            BaseApplication.mLastKnownLocation = mLastKnown;

            // Broadcast the new location
            Intent update = new Intent(LOCATION_UPDATE_EVENT);
            update.putExtra(LOCATION_UPDATE_LATITUDE_EXTRA, location.getLatitude());
            update.putExtra(LOCATION_UPDATE_LONGITUDE_EXTRA, location.getLongitude());
            // Sent after the place checks for every accepted update, even when no place was
            // entered.
            LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        }
        return found;
    }

    /**
     * Returns true only when a notification was shown; repeat visits on the same day still update
     * tracking, run auto check-in and send the entry broadcast.
     */
    private boolean placeEntered(PageBundle place) {
        Log.d(TAG, "Found place nearby " + place.getTitle());

        if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only")) {
            // Only places belonging to the active trail are handled; with no
            // active trail, no place is handled
            if (!isPlaceRelatedToActiveTrail(this, place)) {
                Log.d("Place is not related to current active trail or on trail is active");
                return false;
            }
        }

        // Read before trackUserVisitedPlace records this visit, since reading afterwards could
        // make every visit look like a repeat.
        boolean visitedToday = mCheckInManager.visitedToday(place);
        mCheckInManager.trackUserVisitedPlace(place);

        if (Theme.getInstance().getBoolean("modules.trails.auto_checkin")) {
            Log.d("Auto checkin enabled");
            TrailCompletionManager trailManager = new TrailCompletionManager(this);
            // Runs before the visitedToday check, so it runs on repeat visits as well.
            trailManager.handleAutoCheckIn(this, place);
        }

        Intent placeFoundIntent = new Intent(BROADCAST_PLACE_ENTERED);
        // Sent on every accepted entry, including repeat visits on the same day.
        LocalBroadcastManager.getInstance(this).sendBroadcast(placeFoundIntent);

        // If we've already visited this place today, don't notify
        // the user about it again.
        if (visitedToday) {
            Log.d(TAG, "Already visited this place today so ignoring");
            return false;
        }

        createNotification(place);
        return true;
    }

    /**
     * Returns true when the active trail's badge groups share at least one entry with the place's.
     * For example, a place with a and b against a trail with c and b matches on b. Returns false
     * when there is no active trail or its bundle cannot be loaded.
     */
    public static boolean isPlaceRelatedToActiveTrail(Context context, PageBundle place) {
        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(context);
        String activeTrail = trailCompletionManager.activeTrail();
        if (activeTrail == null) {
            return false;
        }
        // The active trail value is passed as the bundle identifier when the trail bundle is
        // loaded from Trails.
        TrailBundle activeTrailBundle = LanbeTroBundleManager.getBundle(context, activeTrail, "Trails", null, TrailBundle.class);
        if (activeTrailBundle == null) {
            return false;
        }
        List<String> placeBadges = Arrays.asList(place.getBadgeGroups());
        String[] activeTrailBadges = activeTrailBundle.getBadgeGroups();
        for (String badge : activeTrailBadges) {
            if (placeBadges.contains(badge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from mBeaconReceiver and from the BeaconPoiHandler listener. Only the first place
     * whose beacon id equals id is entered, and placeEntered's result is ignored.
     */
    public void beaconTriggered(String id) {
        Log.d("Beacon triggered in location service");
        if (mPlaces == null) {
            return;
        }

        for (PageBundle place : mPlaces) {
            if (place.getBeaconId() == null) {
                continue;
            }
            String beaconId = place.getBeaconId();

            // If the place has a beacon identifier, use that to identify it
            if (beaconId != null && beaconId.equals(id)) {
                placeEntered(place);
                return;
            }
        }
    }

    private void createNotification(PageBundle page) {
        // Shows the system notification, then broadcasts INTENT_PLACE_FOUND with the place's title
        // and bundle id for in-app listeners.
        NotificationHelper.INSTANCE.showPlaceVisitedNotification(this, page);
        Intent intent = new Intent(INTENT_PLACE_FOUND);
        intent.putExtra(EXTRA_PLACE_NAME, page.getTitle());
        intent.putExtra(EXTRA_PLACE_ID, page.getBundleId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void userDeniedAccessToLocation() {

    }
}
