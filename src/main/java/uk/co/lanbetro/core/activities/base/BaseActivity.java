/*
 * Shared base activity that ties the screen lifecycle to location tracking, the background
 * LocationService, local broadcast alerts and a beacon scanner. onCreate builds the LocationHelper
 * and restores a saved closest beacon place from shared preferences. onResume connects the helper,
 * starts the service if needed, registers three local receivers and starts a 10 s freshness timer.
 * onPause and onStop undo these steps in reverse. Beacon scan results flow through onBeaconFound
 * into mClosestBeaconPlace, and every change of that place is persisted by
 * closestBeaconPlaceUpdated. getClosestPlace then picks between beacon-based and distance-based
 * results according to theme flags.
 */
package uk.co.lanbetro.core.activities.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.LocationCountdownNotifier;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.treasurehunt.BeaconFinder;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.MenuTintUtils;

/**
 * Base activity class for all activities in the Audio Trails app.
 */
public class BaseActivity extends AppCompatActivity implements LocationHelper.LocationHelperDelegate {
	/**
	 * Used as the log tag when onPause stops the location service.
	 */
	public static final String TAG = BaseActivity.class.getName();
	/**
	 * Preferences file holding the closest beacon place; restoreSavedBeaconState reads it and
	 * closestBeaconPlaceUpdated writes or clears it.
	 */
	public static String PREFS_BEACON = "beacons";
	/**
	 * Key for the saved place's bundle id; its presence is what restoreSavedBeaconState checks
	 * before reading anything.
	 */
	public static String PREF_CLOSEST_BEACON_PLACE_ID = "PREF_CLOSEST_BEACON_PLACE_ID";
	/**
	 * Key for the epoch-millisecond time written alongside the place id.
	 */
	public static String PREF_CLOSEST_BEACON_LAST_UPDATED = "PREF_CLOSEST_BEACON_LAST_UPDATED";

	/**
	 * Local broadcast action sent after every permission result, so other components can re-check
	 * location access.
	 */
	public static final String BROADCAST_PERMISSION_CHANGED = "BROADCAST_PERMISSION_CHANGED";

	/**
	 * Written by locationUpdated; getLastLocation reads the helper instead of this field.
	 */
	protected Location mLastLocation;
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity; it
	 * only drives mBeaconTimeoutRunnable.
	 */
	private Handler mBeaconTimeoutHandler = new Handler();

	/**
	 * Null until onCreate runs; every lifecycle method below assumes it exists.
	 */
	public LocationHelper mLocationHelper;

	/**
	 * Null when no beacon place is known or the last one has expired.
	 */
	private PageBundle mClosestBeaconPlace;

	/**
	 * Epoch milliseconds when mClosestBeaconPlace was last set from a scan or from preferences;
	 * shouldTimeoutBeaconPlace compares it against the timeout.
	 */
	private long mClosestBeaconPlaceLastUpdated;
	/**
	 * At most one finder runs at a time; null whenever no scan is active.
	 */
	private BeaconFinder mBeaconFinder;

	// Restarts the beacon finder once the beacon configuration is ready
	private BroadcastReceiver beaconsReadyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only between onResume and onPause, so a restart happens only while this
			// activity is in the foreground.
			startBeaconFinder();
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is both context and delegate, so helper callbacks such as locationUpdated
		// and onLocationHelperConnected come back to this class.
		mLocationHelper = new LocationHelper(this, this);
		restoreSavedBeaconState();
	}

	@Override
	protected void onResume() {
		super.onResume();

        configureStatusBar();

		// Ensure that Location Manager is running
		if (isLocationManagerEnabled()) {
			// Once the helper reports connection, onLocationHelperConnected starts the beacon
			// finder.
			mLocationHelper.connect();
		}

		// Ensure the Location Service is running
		if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") || Theme.getInstance().getBoolean("modules.beacons.enabled")) {
			// Checked first so that resuming several activities does not issue repeated start
			// requests.
			if (!isLocationServiceRunning()) {
				startService(new Intent(this, LocationService.class));
			}
		}

		// Listen for "place found" broadcasts from LocationService
		LocalBroadcastManager.getInstance(this).registerReceiver(placeFoundReceiver, new IntentFilter("PLACE_FOUND"));

		// Shows push-notification messages that arrive while this activity is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(LanbeTroMessagingService.NOTIFICATION));

        // Lets a late-loading beacon configuration restart scanning with the full beacon list.
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconsReadyReceiver, new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_BEACONS_READY()));

		// Timeout for beacon place
		mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);
	}

	private boolean isLocationServiceRunning() {
		// Matches by fully qualified class name against all running services the system reports.
		String className = LocationService.class.getName();
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tints the AppCompat back arrow with the theme's nav button colour; it does nothing when
	 * there is no action bar or the drawable cannot be found.
	 */
	protected void tintUpArrow() {
		ActionBar ab = getSupportActionBar();

		if (ab == null) {
			return;
		}

		Drawable upArrow = null;

		try {
			// Context.getDrawable(int) exists only from API 21, so older devices use the Resources
			// call instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				upArrow = getDrawable(uk.co.lanbetro.core.R.drawable.abc_ic_ab_back_material);
			} else {
				upArrow = getResources().getDrawable(uk.co.lanbetro.core.R.drawable.abc_ic_ab_back_material);
			}
		} catch (Resources.NotFoundException e) {
			return;
		}

		// SRC_ATOP keeps the arrow's shape and replaces its colour with the theme colour.
		upArrow.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_ATOP);
		ab.setHomeAsUpIndicator(upArrow);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);
		// Tinting runs after super so that icons added during super's preparation are tinted too.
		MenuTintUtils.tintAllIcons(menu, Theme.getInstance().getColor("general.ui_nav_button_tint_color"));
		return prepared;
	}

	public void restoreSavedBeaconState() {
		// Restores the in-memory closest place after a restart. The "-1" default is reached only
		// if the key is missing, and the contains check rules that out.
		SharedPreferences prefs = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);

		if (prefs.contains(PREF_CLOSEST_BEACON_PLACE_ID)) {
			// Restore closest beacon place bundle
			mClosestBeaconPlace = LanbeTroBundleManager.getBundle(this, prefs.getString(PREF_CLOSEST_BEACON_PLACE_ID, "-1"), "PageBundles", "place", PageBundle.class);
			mClosestBeaconPlaceLastUpdated = prefs.getLong(PREF_CLOSEST_BEACON_LAST_UPDATED, 0);

			// Check if the place should be invalidated
			if (shouldTimeoutBeaconPlace()) {
				mClosestBeaconPlace = null;
			}
		}
	}


	// Runnable to perform on timeout to check if closest beacon place is still fresh
	private Runnable mBeaconTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Check whether the closest place should be flushed
			if (shouldTimeoutBeaconPlace()) {
				// Reset closest place
				mClosestBeaconPlace = null;
				closestBeaconPlaceUpdated(null);

				// Find closest beacon to propagate any closest place updated delegate messages
				onBeaconFound(null, false);
			}


			// Reschedule timeout handler
			mBeaconTimeoutHandler.postDelayed(mBeaconTimeoutRunnable, 10000);
		}
	};

	@Override
	public void onLocationHelperConnected() {
        // Starts scanning only when the beacons module is enabled in the theme.
        startBeaconFinder();
	}

	/**
	 * A method to handle a place found (from a received notification).
	 * @return bool True if should launch alert
	 */
	public boolean handlePlaceFound() {
		// Subclasses override this to return false and suppress the "place found" alert while they
		// are showing something else.
		return true;
	}

	/**
	 * Handles place found broadcasts from the location service.
	 * Deferrable behaviour can be implemented through the handlePlaceFound() method.
	 */
	private BroadcastReceiver placeFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only show the alert if the activity wants it
			if (!handlePlaceFound()) {
				return;
			}

			// The body formats the localised "LocationYouAreNear" pattern with the PLACE_NAME
			// extra; PLACE_ID picks the destination when the user taps View.
			final String title = Theme.getInstance().getString("modules.location_alerts.notification_title");
			final String body = String.format(Localiser.INSTANCE.stringForIdentifier("LocationYouAreNear"), intent.getStringExtra("PLACE_NAME"));
			final String placeId = intent.getStringExtra("PLACE_ID");

			AlertDialog builder = new AlertDialog.Builder(BaseActivity.this)
				.setTitle(title)
                .setMessage(body)
				.setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// A place on the active trail opens the map focused on its waypoint; any
						// other place opens its place page.
						if (new TrailCompletionManager(BaseActivity.this).placeIDLinkedToActiveTrail(placeId)) {
							showMapWithWaypointFromLocationTrigger(placeId);
						} else {
							showPlaceFromLocationTrigger(placeId);
						}
					}
				})
				.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
				.show();

		}
	};

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Shows the broadcast's BODY text. View routes the URL extra, if any, through handleUrl.
			AlertDialog builder = new AlertDialog.Builder(BaseActivity.this)
					.setMessage(intent.getStringExtra("BODY"))
					.setPositiveButton(getString("BaseView"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String url = intent.getStringExtra("URL");
							if (url == null) {
								return;
							}
							IntentBuilderKt.handleUrl(BaseActivity.this, url, null);
							AnalyticsManager.INSTANCE.event(new AnalyticsEvent("NotificationViewed", url, null));
						}
					})
					.setNeutralButton(getString("BaseCancel"), null)
					.show();
		}
	};

	@Override
	protected void onPause() {
        // These three unregister calls must mirror the registrations in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeFoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconsReadyReceiver);

        // Set up Location Countdown Notifier if necessary
		new LocationCountdownNotifier(this, getLastLocation())
                .setupCountdown();

        // Scanning stops whenever the activity leaves the foreground; onLocationHelperConnected or
        // the beacons-ready broadcast restarts it.
        stopBeaconFinder();
        // The last sighting's time is saved as scanning stops, so a restored place is as fresh as
        // its last scan.
        if (mClosestBeaconPlace != null) {
            getSharedPreferences(PREFS_BEACON, MODE_PRIVATE).edit()
                .putLong(PREF_CLOSEST_BEACON_LAST_UPDATED, mClosestBeaconPlaceLastUpdated).apply();
        }

        // Stop service if no places anywhere near or alerts disabled
        PageBundle closestPlace = getClosestPlace();
        // The service is stopped when there is no closest place, place alerts are off, or the
        // place is more than 50000 away in getDistance's units. The closest place may come from a
        // beacon, depending on theme flags.
        if (closestPlace == null || !mLocationHelper.isAlertAtPlacesOn() || closestPlace.getDistance(getLastLocation()) > 50000) {
            Log.d(TAG, "BaseActivity.onPause");
            stopService(new Intent(this, LocationService.class));
        }

		mLocationHelper.pause();
		// Cancels the freshness timer so it never runs while paused.
		mBeaconTimeoutHandler.removeCallbacks(mBeaconTimeoutRunnable);

		super.onPause();
	}

	@Override
	protected void onStop() {
		// Disconnects here, while connection happens in onResume.
		mLocationHelper.disconnect();

		super.onStop();
	}

	/**
	 * Relay request permission callback to LocationHelper.
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The helper handles the result first, so listeners of the broadcast see the updated
		// permission state.
		mLocationHelper.handleOnRequestPermissionResult(requestCode, permissions, grantResults);

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PERMISSION_CHANGED));
	}

	/**
	 * @return The nearest PageBundle of type place loaded on the device given the user's last known location.
	 */
	public PageBundle getClosestPlace() {
		// Three modes: with neither flag set, distance decides. With use_beacons, only beacons
		// decide and the result may be null. With use_beacons_if_available, a null beacon result
		// falls back to distance.
		if (!Theme.getInstance().getBoolean("menu.closest_place_use_beacons") && !Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) {
			return getClosestPlaceFromLocation();
		} else {
			PageBundle placeFromBeacon = getClosestPlaceFromBeacon();

			if (placeFromBeacon == null && Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available")) {
				// Fallback to getting place from location (only runs if closest_place_use_beacons_if_available == true)
				return getClosestPlaceFromLocation();
			}

			return placeFromBeacon;
		}
	}

	/**
	 * Is there a place from the location trigger available?
	 * @return bool
	 */
	public boolean isGpsPlacesAvailable() {
		// True if any place has no beacon id, meaning it can only be triggered by GPS; no places
		// gives false.
		ArrayList<PageBundle> placeBundles = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
		for (PageBundle bundle : placeBundles) {
			if (bundle.getBeaconId() == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the fresh in-memory beacon place; otherwise it loads the place whose id
	 * BeaconManager currently reports.
	 */
	private PageBundle getClosestPlaceFromBeacon() {
		if (getClosestBeaconPlace() != null) {
			// Use closest beacon place
			return getClosestBeaconPlace();
		} else {
			String placeId = BeaconManager.INSTANCE.getCurrentPlaceId();
			if (placeId != null)
				return LanbeTroBundleManager.getBundle(this, placeId, "PageBundles", "place", PageBundle.class);
		}
		return null;
	}

	/**
	 * Linear scan that skips pin-only places. Because the comparison is strict, ties keep the
	 * earlier bundle, and the result is null when every place is pin-only or none exist.
	 */
	private PageBundle getClosestPlaceFromLocation() {
		// Iterate through the non-pin-only place pages and return the closest
		ArrayList<PageBundle> placeBundles = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
		PageBundle    closestPlace    = null;

		Location lastLocation = mLocationHelper.getLastKnownLocation();

		for (PageBundle bundle : placeBundles) {

			if (bundle.isPinOnly()) { // Skip pin only places as they won't show in the closest place menu item
				continue;
			} else if (closestPlace == null) {
				closestPlace = bundle;
			} else if (bundle.getDistance(lastLocation) < closestPlace.getDistance(lastLocation)) {
				closestPlace = bundle;
			}
		}

		return closestPlace;
	}

	/**
	 * Configures the status bar.
	 */
	public void configureStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color = Theme.getInstance().getColor("general.ui_nav_background_color");

			Window window = getWindow();
			// setStatusBarColor takes effect only when the window draws system bar backgrounds, so
			// the flag is added first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}

    /**
     * Sets up the toolbar with the current theme.
     *
     * @param toolbar Toolbar
     */
    public void setupToolbar(Toolbar toolbar) {
        Theme theme = Theme.getInstance();
        // Applies the theme's nav background to the toolbar and the nav font colour to its title.
        theme.applyColorToView("general.ui_nav_background_color", toolbar);
        toolbar.setTitleTextColor(theme.getColor("general.ui_nav_font_color"));
    }

	/**
	 * Location Helper delegate method.
	 * @param location
	 * @return boolean
	 */
	@Override
	public boolean locationUpdated(Location location) {
		// Only caches the location; the helper remains the source used by getLastLocation.
		mLastLocation = location;
		return true;
	}

	/**
	 * Location Helper delegate method.
	 */
	@Override
	public void userDeniedAccessToLocation() {
		AppPreferences preferences = new AppPreferences(this);
		// The flag is saved before the dialog shows, so the denial alert appears at most once for
		// as long as AppPreferences keeps it.
		if (preferences.isLocationDeniedAlertShown()) {
			return;
		}
		preferences.setLocationDeniedAlertShown(true);

		AlertDialog builder = new AlertDialog.Builder(this)
				.setTitle(Localiser.INSTANCE.stringForIdentifier("location_denied_title"))
				.setMessage(Localiser.INSTANCE.stringForIdentifier("location_denied_message"))
				.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("location_denied_show_settings"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Opens this app's system details page, where the user can grant location
						// access.
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				})
				.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
				.show();

	}

	/**
	 * Launches the Place activity.
	 * @param placeId
	 */
	public void showPlaceFromLocationTrigger(String placeId) {
		Intent i = new Intent(this, PlaceActivity.class);
		// Passes the place id under the page-id extra key that PlaceActivity reads.
		i.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", placeId);
		startActivity(i);
	}

	/**
	 * Launches the Map activity.
	 * @param placeId
	 */
	public void showMapWithWaypointFromLocationTrigger(String placeId) {
		TrailCompletionManager manager = new TrailCompletionManager(this);
		Intent i = new Intent(this, OnlineMapActivity.class);
		// Opens the active trail's route only, focused on the waypoint index of the given place.
		i.putExtra("ROUTE_BUNDLE_ID_EXTRA", manager.activeTrail());
		i.putExtra("SHOW_ONLY_ROUTE_EXTRA", true);
		i.putExtra("SHOW_WAYPOINT_EXTRA", manager.indexOfWaypointOfPlaceOnActiveTrail(placeId));
		startActivity(i);
	}

	/**
	 * Returns the last known location.
	 * @return Location
	 */
	public Location getLastLocation() {
		// Delegates to the helper rather than returning mLastLocation.
		return mLocationHelper.getLastKnownLocation();
	}

    /**
     * Returns the location helper - use this to obtain the last known location/to initiate loading the location.
     *
     * @return The current active location helper.
     */
    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

	/**
	 * Beacons
	 */

	public List<Beacon> getBeaconsToFind() {
		// Find all beacons for places in bundles
		List<Beacon> beaconsToFind = new ArrayList<>();
		// For each place with a beacon id, adds the first configured beacon whose internal ID
		// matches. Places sharing a beacon id add that beacon more than once.
		ArrayList<PageBundle> placeBundles = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
		for (PageBundle bundle : placeBundles) {
			if (bundle.getBeaconId() != null) {
				// Find beacon in config to pass for scan
				for (Beacon beacon : BeaconManager.INSTANCE.getConfiguration().getBeacons()) {
					if(beacon.getInternalID().equals(bundle.getBeaconId())) {
						beaconsToFind.add(beacon);
						break;
					}
				}
			}
		}
		return beaconsToFind;
	}

	public void startBeaconFinder() {
		// When the module is disabled, this leaves any existing finder untouched.
		if (Theme.getInstance().getBoolean("modules.beacons.enabled")) {
			startBeaconFinder(getBeaconsToFind());
		}
	}

	public void startBeaconFinder(List<Beacon> beaconsToFind) {
        // Stop any running beacon finder first
        if (mBeaconFinder != null) {
            mBeaconFinder.stop();
            mBeaconFinder = null;
        }

        // Don't start beacon search if no app beacons
        if (beaconsToFind == null || beaconsToFind.size() <= 0) {
            return;
        }

		mBeaconFinder = new BeaconFinder(this, beaconsToFind);
		mBeaconFinder.start(new Function2<Beacon, Boolean, Unit>() {
			@Override
			public Unit invoke(Beacon beacon, Boolean found) {
				// Every scan result is forwarded to onBeaconFound, which owns the closest-place
				// state.
				onBeaconFound(beacon, found);

				return null;
			}
		});
	}

	public void stopBeaconFinder() {
		if(mBeaconFinder != null) {
			mBeaconFinder.stop();
			mBeaconFinder = null;
		}
	}

	public void onBeaconFound(Beacon beacon, boolean found) {
		// previousClosestPlace is captured before any change, so the callback logic at the end can
		// tell whether the place appeared, changed or expired.
		boolean beaconFound = false;
		PageBundle previousClosestPlace = mClosestBeaconPlace;

		// Check if beacon has associated place
		if (beacon != null) {
			for (PageBundle bundle : LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class)) {
				// The first place whose beacon id equals the scanned beacon's internal ID wins,
				// and its time is stamped with now.
				if (bundle.getBeaconId() != null && bundle.getBeaconId().equals(beacon.getInternalID())) {
					beaconFound = true;
					mClosestBeaconPlace = bundle;
					mClosestBeaconPlaceLastUpdated = System.currentTimeMillis();

					break;
				}
			}
		}

		if (!beaconFound) {
			if (mClosestBeaconPlace != null) {
				// Keep the previous closest place until it times out
				if (shouldTimeoutBeaconPlace()) {
					mClosestBeaconPlace = null;
				}
			} else {
				mClosestBeaconPlace = null;
			}
		}

		// Fire delegate for closest place found if new valid place is found
		if ((previousClosestPlace == null && mClosestBeaconPlace != null) ||
				(previousClosestPlace != null && mClosestBeaconPlace != null && !previousClosestPlace.getBundleId().equals(mClosestBeaconPlace.getBundleId()))) {
			// The place is persisted only on a real change; seeing place A again refreshes only
			// the in-memory time, which onPause saves. Seeing place B after A saves B.
			closestBeaconPlaceUpdated(mClosestBeaconPlace);
		} else if (previousClosestPlace != null && mClosestBeaconPlace == null) {
			// We have timed out
			closestBeaconPlaceUpdated(null);
		}
	}

	private boolean shouldTimeoutBeaconPlace() {
		// Return if no place is stored first
		if (mClosestBeaconPlace == null)
			return false;

		// Ensure that closest beacon place is still relevant
		// Grab timeout for place bundle (from theme config), by default, 1 hour
		int timeout = 3600 * 1000;
		if (Theme.getInstance().has("modules.beacons.place_timeout")) {
			// The theme value is in seconds; for example, 600 becomes 600000 ms. Without it the
			// default is 3600000 ms, one hour.
			timeout = Theme.getInstance().getInt("modules.beacons.place_timeout") * 1000;
		}

		// If found place is older than timeout, reset closest place to null
		if ((System.currentTimeMillis() - mClosestBeaconPlaceLastUpdated) > timeout) {
			return true;
		}

		return false;
	}

	public void closestBeaconPlaceUpdated(PageBundle closestBeaconPlace) {
		// Save to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_BEACON, MODE_PRIVATE);
		// Null removes both keys together so a restart restores nothing; otherwise the id is saved
		// with the current time rather than mClosestBeaconPlaceLastUpdated.
		if (closestBeaconPlace == null) {
			prefs.edit().remove(PREF_CLOSEST_BEACON_PLACE_ID)
				.remove(PREF_CLOSEST_BEACON_LAST_UPDATED)
				.apply();
		} else {
			// apply() writes asynchronously and does not block the UI thread.
			prefs.edit().putString(PREF_CLOSEST_BEACON_PLACE_ID, closestBeaconPlace.getBundleId())
				.putLong(PREF_CLOSEST_BEACON_LAST_UPDATED, System.currentTimeMillis())
				.apply();
		}
	}

	public PageBundle getClosestBeaconPlace() {
		return mClosestBeaconPlace;
	}

	/**
	 * String-key overload that looks text up through Localiser, separate from
	 * Context.getString(int).
	 */
	public String getString(String identifier) {
		return Localiser.INSTANCE.stringForIdentifier(identifier);
	}

	public boolean isLocationManagerEnabled() {
		// Subclasses return false to skip connecting the location helper in onResume.
		return true;
	}
}
