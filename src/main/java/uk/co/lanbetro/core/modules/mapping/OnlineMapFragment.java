/*
 * Shows one map screen in three modes, chosen from the fragment arguments: a single place, one
 * trail with its track and numbered waypoints, or every place and trail start filtered by a badge
 * group. setupContentLayout reads theme flags and calls setupMap, which fills mVisiblePlaces and
 * mVisibleRouteStartingPoints and then waits for the GoogleMap. When the map is ready, a
 * bounds-only pass positions the camera; populateMap then runs once, after the tiles load or at
 * once when offline, to add the real markers, polylines and map style. Later changes (the filter
 * dialog, the menu toggles, beacon callbacks and trail-update broadcasts) rebuild or re-icon those
 * markers in place.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.alternativevision.gpx.beans.Waypoint;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.map.MapPinDrawable;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.StoreTrailCheckinStatus;
import uk.co.lanbetro.core.model.SurveyBundleManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * Manages the display of markers on a map of Google
 */
public class OnlineMapFragment extends BaseFragment {

    /**
     * TAG used when logging.
     */
    private static final String TAG = "OnlineMapFragment";

    /**
     * Map type keys listed under the theme key "modules.map.map_types". toggleMapStyle cycles
     * through them and updateForSelectedMapStyle turns each one into a base map type plus an
     * optional offline layer.
     */
    private static final String MAP_TYPE_NORMAL = "normal";

    private static final String MAP_TYPE_SATELLITE = "satellite";

    private static final String MAP_TYPE_OFFLINE_OVERLAY = "offline_overlay";

    /**
     * The three offline tile keys share the prefix "offline_tiles", which
     * updateForSelectedMapStyle tests with startsWith to decide whether the tile overlay stays
     * visible.
     */
    private static final String MAP_TYPE_OFFLINE_TILES = "offline_tiles";

    private static final String MAP_TYPE_OFFLINE_TILES_NORMAL = "offline_tiles_normal";

    private static final String MAP_TYPE_OFFLINE_TILES_SATELLITE = "offline_tiles_satellite";

    public static final String ZOOM_POS_EXTRA = "MAP_POS_EXTRA";

    /**
     * An intent extra key used to get the index of a category.
     */
    public static final String FILTER_EXTRA = "FILTER_EXTRA";

    /**
     * An intent extra key used to get the default name of a category.
     */
    public static final String DEFAULT_FILTER_EXTRA = "DEFAULT_FILTER_EXTRA";

    /**
     * An intent extra key used to get the id of a walking route bundle.
     */
    public static final String ROUTE_BUNDLE_ID_EXTRA = "ROUTE_BUNDLE_ID_EXTRA";

    /**
     * An intent extra key used to indicate if a trail completion message should be shown.
     */
    public static final String SHOW_TRAIL_COMPLETED_EXTRA = "SHOW_TRAIL_COMPLETED_EXTRA";

    /**
     * When true, setupMap skips the badge filter, takes its places from placesForWhenShowingRoute,
     * and getSinglePlace never loads a place.
     */
    public static final String SHOW_ONLY_ROUTE_EXTRA = "SHOW_ONLY_ROUTE_EXTRA";

    /**
     * Waypoint index whose information dialog addRoute opens after the full route is drawn; absent
     * or -1 opens none.
     */
    public static final String SHOW_WAYPOINT_EXTRA = "SHOW_WAYPOINT_EXTRA";

    /**
     * An intent extra key used to get the bounding box.
     */
    public static final String BOUNDING_BOX_EXTRA = "BOUNDING_BOX_EXTRA";

    /**
     * Marker filter index meaning "trail starts only". -1 means everything, and 0 to n-1 selects
     * that entry of getBadgeGroups().
     */
    private static final int FILTER_INDEX_ROUTES = Integer.MAX_VALUE;

    /**
     * The track polyline sits under the place pins and trail-start pins, which share one level;
     * waypoint markers sit above both, so waypoints stay clickable where they overlap a place.
     */
    private static final int Z_INDEX_TRACK = 999;

    private static final int Z_INDEX_PLACES = 1000;

    private static final int Z_INDEX_ROUTE_START = 1000;

    private static final int Z_INDEX_WAYPOINTS = 1001;

    private static final int Z_INDEX_MY_LOCATION = 2000;

    /**
     * Loads and displays images for the callout dialogs.
     */
    private SDImageLoader mImageLoader = new SDImageLoader();

    /**
     * ImageButton to center to user's location on map.
     */
    private ImageButton mCompassButton;

    /**
     * Button to toggle between different styles of GoogleMap.
     */
    private Button mToggleMapButton;

    /**
     * Keeps track of if the first view is occurring to the Google Maps view.
     */
    private boolean mFirstView;

    /**
     * The place selected for view if the user has chosen one from the list of places.
     */
    private PageBundle mSinglePlace;

    /**
     * Places drawn as pins. It is rebuilt by configureVisibleMarkers or placesForWhenShowingRoute,
     * then read by updateMarkers, the marker click listener and getBeaconsToFind.
     */
    private List<PageBundle> mVisiblePlaces;

    /**
     * Trail bundles whose start pins may be drawn. Only configureVisibleMarkers sets it outside
     * route-only mode, so in route-only mode it stays null.
     */
    private List<TrailBundle> mVisibleRouteStartingPoints;

    /**
     * The walking route track bundle if the route {@link OnlineMapActivity} is a route view.
     */
    private TrailBundle mRouteBundle;

    /**
     * The current category being viewed on the map.
     *
     * The category is chosen by the user in the alert dialog in {@link #createCategoryChooser()}.
     */
    private int mFilterIndex;

    /**
     * The alert dialog to choose a category from.
     */
    private AlertDialog mFilterDialog;

    /**
     * Waypoint markers in the order they were added. A marker's position in this list is the
     * waypoint index passed to iconForWaypointMarker and to the click handling.
     */
    private List<Marker> mWaypointMarkers;

    /**
     * Place markers. Each snippet holds the place bundle id, which the beacon highlighting and the
     * click listener use to find the marker's place.
     */
    private List<Marker> mPlaceMarkers;

    /**
     * Trail-start markers. Each snippet holds the trail bundle id that the click listener loads.
     */
    private List<Marker> mRouteStartMarkers;

    /**
     * Whether pin-only places are drawn; the action_toggle_markers menu item flips it.
     */
    private boolean mMarkersVisible;

    /**
     * Whether places and trail waypoints are drawn; the action_toggle_places_waypoints menu item
     * flips it.
     */
    private boolean mPlacesWaypointsVisible;

    private final Handler mHandler = new Handler();

    /**
     * How long the map may take to load before the error runnable shows and populates it anyway.
     */
    private static final long MAP_LOAD_TIMEOUT_MS = 10000;

    /**
     * Set on the first populateMap call so later calls return at once and markers and overlays are
     * never added twice.
     */
    private boolean mMapPopulated = false;

    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Error message
            new AlertDialog.Builder(getContext())
                    .setTitle(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection"))
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection_body"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();

            populateMap();
        }

    };

    /**
     * Receiver for when a trail might need refreshing.
     */
    private BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only between onResume and onPause. Each broadcast redraws
            // the waypoint icons with their current completion state, then shows the completion
            // dialog if the trail shown here is now complete.
            updateWaypoints();

            TrailCompletionManager trailCompletionManager = new TrailCompletionManager(getContext());

            if (mRouteBundle != null && trailCompletionManager.isTrailCompleted(mRouteBundle.getBundleId())) {
                trailCompleted();
            }

        }
    };

    /**
     * Manages the check-in logic to a place.
     */
    private CheckInManager mCheckInManager;

    /**
     * Created in setupContentLayout. It tracks the active trail, waypoint completion and trail
     * check-ins; waypoint icons, the check-in flow and the completion dialog all read it.
     */
    private TrailCompletionManager mTrailCompletionManager;

    /**
     * True if the trail complete dialog has been shown.
     */
    private boolean mTrailCompletedShown;

    /**
     * Built on first use by addOfflineOverlay. After that it is only shown or hidden, never
     * rebuilt.
     */
    private GroundOverlay mOfflineImageOverlay;

    /**
     * Built on first use by addOfflineTiles once the tiles file exists. After that it is only
     * shown or hidden.
     */
    private TileOverlay mOfflineTileOverlay;

    /**
     * The dialog showing progress.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Theme flag. When a trail is shown and this is set, addPageBundleToMap skips places that
     * share no badge group with the trail.
     */
    private boolean mShowOnlyRelatedPlacesForTrails;

    // View related
    private ImageView mMapKey;

    /**
     * Child map fragment from the layout. Its view size is read to fit camera bounds.
     */
    private SupportMapFragment mMapView;

    /**
     * Null until the getMapAsync callback runs. Code that draws on the map is reached only from
     * that callback or from later user actions.
     */
    private GoogleMap mMap;

    /**
     * Null until populateMap calls updateForSelectedMapStyle, which picks the first configured
     * type. toggleMapStyle does nothing while it is null.
     */
    private String mCurrentMapType;


    /**
     * Used to keep track of which beacon/place is currently in range.
     */
    private String mCurrentBeaconPlaceId;

    /**
     * Theme flag. When set, waypoint pins are drawn with an empty label instead of their number.
     */
    private boolean mDisableWaypointNumber;

    /**
     * Reads the theme flags and managers that the map setup depends on, then hands over to
     * setupMap.
     */
    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState) {

        getActivity().setTitle(Theme.getInstance().getString("modules.map.title"));

        mMapKey = rootView.findViewById(R.id.map_key);

        mCheckInManager = new CheckInManager(getContext());

        mTrailCompletionManager = new TrailCompletionManager(getContext());

        mShowOnlyRelatedPlacesForTrails = Theme.getInstance().getBoolean("modules.map.show_only_related_places_for_trail");

        mDisableWaypointNumber = Theme.getInstance().getBoolean("modules.map.waypoint_disable_number");

        // The location debug button is shown only when the theme enables it; otherwise it is
        // removed from the layout.
        if (Theme.getInstance().getBoolean("modules.map.location_debug_enabled")) {
            rootView.findViewById(R.id.btnLocationDebug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LocationDebugActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            rootView.findViewById(R.id.btnLocationDebug).setVisibility(View.GONE);
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // These must be set before setupMap, because configureVisibleMarkers reads both visibility
        // flags. mFirstView lets the first camera change place the camera.
        mMarkersVisible = true;
        mPlacesWaypointsVisible = true;
        mFirstView = true;

        setupMap(rootView, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so trail updates are handled only while the
        // fragment is resumed.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(mTrailUpdatedReceiver, new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(mTrailUpdatedReceiver);

        super.onPause();
    }

    /**
     * Loads the place bundle to be used as the focus of the map, should only be used if the map
     * activity is not to show a list of places.
     *
     * @return the PageBundle to be viewed
     */
    private PageBundle getSinglePlace() {
        // Caches the loaded place. A null result is not cached, so the lookup runs again on each
        // call while no place is found.
        if (mSinglePlace != null) {
            return mSinglePlace;
        }

        // In route-only mode no single place is loaded even if a page id was passed, so the map
        // never narrows to one place.
        if (!getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            String placeId = getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null);
            mSinglePlace = LanbeTroBundleManager.getBundle(getContext(), placeId, "PageBundles", "place", PageBundle.class);
        }

        return mSinglePlace;
    }

    /**
     * Returns the places that should be shown if we are showing a route. A route view only shows
     * places that have been set to visible.
     *
     * @return array of place bundles
     */
    private List<PageBundle> placesForWhenShowingRoute() {
        // Starts from every place bundle. If the theme turns off "modules.trails.show_places",
        // only pin-only places are kept, and only while pin-only markers are visible. For example,
        // with show_places false and markers hidden, the result is an empty list.
        List<PageBundle> places = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);

        Boolean showPlaces = Theme.getInstance().getBoolean("modules.trails.show_places");

        if (!showPlaces) {
            List<PageBundle> markers = new ArrayList<>();

            if (mMarkersVisible) {
                for (PageBundle page : places) {
                    if (page.isPinOnly()) {
                        markers.add(page);
                    }
                }
            }

            places = markers;
        }

        return places;
    }

    /**
     * Prepares the map. Checks to see if a walking route bundle view or a view showing all the
     * places before preparing the Google Map to show to place and walking markers.
     *
     * @param savedInstanceState    a saved instance of the information in the Activity. Null if this is the
     *                              first time the Activity is loaded
     */
    private void setupMap(View rootView, Bundle savedInstanceState) {
        // Route-only mode uses the route place list; otherwise the badge filter decides which
        // places and trail starts are drawn.
        boolean routeOnly = getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false);

        if (routeOnly) {
            // The filter index is not used in this mode; -1 keeps it at the "everything" value.
            mFilterIndex = -1;

            mVisiblePlaces = placesForWhenShowingRoute();

            // The beacon search starts only after mVisiblePlaces is filled, because
            // getBeaconsToFind builds its list from it.
            BaseActivity activity = (BaseActivity) getActivity();
            activity.startBeaconFinder();

        } else {
            // -1 means no index was passed, so configureDefaultFilter may still resolve one from a
            // badge group label.
            mFilterIndex = getArgumentInt(FILTER_EXTRA, -1);

            if (mFilterIndex == -1) {
                configureDefaultFilter();
            }

            configureVisibleMarkers();

            // The filter dialog is built only in this branch, so mFilterDialog stays null in
            // route-only mode.
            createCategoryChooser();
        }

        // getMapAsync returns at once; everything in the callback runs later on the main thread,
        // after the buttons below are wired.
        mMapView = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                mMap.setOnMarkerClickListener(new onMarkerClickListener());

                // A value of 0 counts as "not configured", so that zoom limit stays at the map's
                // default.
                float zoomMin = (float) Theme.getInstance().getDouble("modules.map.zoom_min");
                float zoomMax = (float) Theme.getInstance().getDouble("modules.map.zoom_max");

                if (zoomMin != 0) {
                    Log.d(OnlineMapFragment.class.getName(), "zoom_min " + zoomMin);
                    mMap.setMinZoomPreference(zoomMin);
                }
                if (zoomMax != 0) {
                    Log.d(OnlineMapFragment.class.getName(), "zoom_max " + zoomMax);
                    mMap.setMaxZoomPreference(zoomMax);
                }

                // First pass, bounds only: addRoute(..., true) and updateMarkers(true, ...) extend
                // bounds and move the camera but add no markers or lines. populateMap adds them
                // later. getRouteBundle also sets mRouteBundle here.
                TrailBundle routeBundle = getRouteBundle();
                if (routeBundle != null) {
                    addRoute(routeBundle, true);
                } else {
                    updateMarkers(true, true, false, true);
                }

                // Only the first camera change acts; moveCameraOnFirstView clears mFirstView so
                // later pans and zooms are left alone.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (mFirstView) {
                            moveCameraOnFirstView();
                        }
                    }
                });

                // Populate once the map has loaded, or straight away when offline
                if (isNetworkAvailable()) {
                    // Online, populating waits for the map's load callback, or for the error
                    // runnable if the map has not loaded in time; offline, it happens straight
                    // away below, because that callback may not fire.
                    mHandler.postDelayed(mExpiredRunnable, MAP_LOAD_TIMEOUT_MS);
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            cancelMapErrorRunnable();
                            populateMap();
                        }
                    });
                } else {
                    cancelMapErrorRunnable();
                    populateMap();
                }

                // Shows the completion dialog when the caller asks for it. mTrailCompletedShown
                // stops it from showing again if this callback runs again.
                if (mRouteBundle != null) {
                    if (!mTrailCompletedShown && getArgumentBoolean(SHOW_TRAIL_COMPLETED_EXTRA, false)) {
                        mTrailCompletedShown = true;
                        trailCompleted();
                    }
                }
            }
        });

        mToggleMapButton = rootView.findViewById(R.id.btn_changestyle);

        // Button colours, text, font and title all come from the theme.
        applyColorsToView("modules.map.change_map_normal_color", "modules.map.change_map_highlighted_color", mToggleMapButton);
        mToggleMapButton.setTextColor(getColor("modules.map.change_map_text_color"));
        mToggleMapButton.setText(Theme.getInstance().getString("modules.map.change_map_title"));
        Theme.getInstance().setFont("modules.map.change_map_font", mToggleMapButton);

        mToggleMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapStyle();
            }
        });

        // The compass button recentres the camera on the device's last location.
        mCompassButton = rootView.findViewById(R.id.btn_compass);
        mCompassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateToMyLocation();
            }
        });

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public String getRelatedSectionId() {
        // A trail's section comes before a single place's section; the result is null when neither
        // is loaded.
        TrailBundle routeBundle = getRouteBundle();
        PageBundle singlePlace = getSinglePlace();

        if (routeBundle != null) {
            return routeBundle.getSection();
        }

        if (singlePlace != null) {
            return singlePlace.getSection();
        }

        return null;
    }

    /**
     * Caches the trail bundle. A null result is not cached, so the load runs again on every call
     * when no trail is set.
     */
    private TrailBundle getRouteBundle() {
        if (mRouteBundle != null) {
            return mRouteBundle;
        }

        mRouteBundle = getWalkingRouteBundle();
        return mRouteBundle;
    }

    /**
     * Adds the markers, route and map style once the map has loaded or no network is available.
     */
    private void populateMap() {

        if (mMapPopulated) {
            return;
        }

        mMapPopulated = true;

        // With removeExisting false, updateMarkers clears old markers and adds new ones.
        // Trail-start pins appear only when no trail is shown, and place pins are faded when one
        // is.
        updateMarkers(false, mRouteBundle == null, mRouteBundle != null, true);

        // A trail gets its full track and waypoint markers. Without a trail, the theme may ask for
        // every trail's track.
        if (mRouteBundle != null) {

            addRoute(mRouteBundle, false);

        } else {

            if (Theme.getInstance().getBoolean("modules.map.map_show_all_trails")) {
                addAllRouteTracksToMap();
            }
        }


        // Applies the selected map type and offline layers after the markers, setting
        // mCurrentMapType on the first run.
        updateForSelectedMapStyle();

        // The my-location layer is turned on only with a location permission, because enabling it
        // without one throws a SecurityException.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    private LatLng getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        Location location = null;
        try {
            location = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(criteria, false));
        } catch (SecurityException e) {
            Log.e(OnlineMapFragment.class.getName(), "Not able to get users location");
        }

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            return new LatLng(latitude, longitude);
        }

        return null;
    }

    /**
     * Moves the viewpoint to the last known location of device.
     */
    private void animateToMyLocation() {
        // getLastLocation comes from the base class. With no fix, a dialog is shown instead of
        // moving the camera. newLatLng keeps the current zoom.
        Location location = getLastLocation();
        if (location == null) {
            showLocateUserError();
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Simple message dialog with an OK button for when no device location is known.
     */
    private void showLocateUserError() {
        String reason = Localiser.INSTANCE.stringForIdentifier("MapCannotLocateYou");
        new AlertDialog.Builder(getContext())
                .setMessage(reason)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    /**
     * Used to get a values for mVisiblePlaces and mVisibleRouteStartingPoints based on what should
     * be shown. Uses the current filter index as well.
     */
    private void configureVisibleMarkers() {
        // Fills mVisiblePlaces and mVisibleRouteStartingPoints for the current mode and filter. A
        // filter of -1 gives all places and all trail starts. A badge group index gives that
        // group's places plus pin-only places. FILTER_INDEX_ROUTES gives no places and all trail
        // starts. A single place gives that place plus pin-only places. The visibility toggles
        // then trim the result.
        boolean shouldAddWayPoints = false;
        boolean shouldAddAllTrails = false;

        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {

            // The filter index isn't used here

            mVisiblePlaces = placesForWhenShowingRoute();

        } else {

            // A single place, when one is loaded, overrides the filter index completely.
            PageBundle singlePlace = getSinglePlace();

            if (singlePlace == null) {
                if (mFilterIndex == -1) {
                    shouldAddAllTrails = true;
                    mVisiblePlaces = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
                } else if (mFilterIndex != FILTER_INDEX_ROUTES) {
                    shouldAddWayPoints = true;
                    // mFilterIndex must be a valid index into getBadgeGroups() here; the filter
                    // dialog and configureDefaultFilter are the only places that set it.
                    BadgeGroup category = getBadgeGroups().get(mFilterIndex);
                    mVisiblePlaces = category.getPlaces();

                } else {
                    shouldAddAllTrails = true;
                    mVisiblePlaces = new ArrayList<>();
                }

                if (shouldAddAllTrails) {
                    mVisibleRouteStartingPoints = LanbeTroBundleManager.getBundles(getActivity(), "Trails", null, TrailBundle.class);
                } else {
                    mVisibleRouteStartingPoints = new ArrayList<>();
                }

            } else {
                mVisiblePlaces = new ArrayList<>();
                mVisiblePlaces.add(singlePlace);
                mVisibleRouteStartingPoints = new ArrayList<>();
                shouldAddWayPoints = true;
            }

            // With places and waypoints hidden, both lists are emptied. Pin-only places can still
            // come back below if their markers are visible.
            if (!mPlacesWaypointsVisible) {
                mVisiblePlaces.clear();
                mVisibleRouteStartingPoints.clear();

                if (mMarkersVisible) {
                    shouldAddWayPoints = true;
                }
            }

            // When set, every pin-only place is appended to the visible list. In the filter -1
            // case they are already in the list, and this branch is not taken.
            if (mMarkersVisible && shouldAddWayPoints) {

                List<PageBundle> pinOnlyPage = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
                for (PageBundle p : pinOnlyPage) {
                    if (p.isPinOnly()) {
                        mVisiblePlaces.add(p);
                    }
                }

            } else if (!mMarkersVisible) {
                List<PageBundle> nonPin = new ArrayList<>();

                for (PageBundle p : mVisiblePlaces) {
                    if (!p.isPinOnly()) {
                        nonPin.add(p);
                    }
                }

                mVisiblePlaces = nonPin;
            }


        }

        // Called after every reconfiguration, with mVisiblePlaces already updated for
        // getBeaconsToFind.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.startBeaconFinder();
    }

    /**
     * Turns a default badge group label into an index. For example, with labels ["Food", "Parks"]
     * and a default of "Parks" the index becomes 1. If no label matches but the default equals the
     * theme's name for routes, the routes-only filter is chosen. A null default leaves the index
     * at -1.
     */
    private void configureDefaultFilter() {
        String defaultFilterName = getArgumentString(DEFAULT_FILTER_EXTRA, null);
        if (defaultFilterName != null) {
            List<BadgeGroup> badgeGroups = getBadgeGroups();
            mFilterIndex = -1;
            for (int i = 0; i < badgeGroups.size(); ++i) {
                if (badgeGroups.get(i).getLabel().equals(defaultFilterName)) {
                    mFilterIndex = i;
                    break;
                }
            }
        }

        String referToRoutesAs = Theme.getInstance().getString("modules.map.refer_to_routes_as");

        if (defaultFilterName != null && referToRoutesAs != null) {
            if (mFilterIndex == -1 && defaultFilterName.equals(referToRoutesAs)) {
                mFilterIndex = FILTER_INDEX_ROUTES;
            }
        }
    }

    /**
     * Moves to the next configured type and wraps at the end. For example, with [normal,
     * satellite, offline_tiles]: satellite (index 1) moves to offline_tiles, and offline_tiles
     * (index 2, the last) wraps to normal. A current type missing from the list gives indexOf -1,
     * so the first type is chosen.
     */
    private void toggleMapStyle() {

        if (mCurrentMapType == null) {
            return;
        }

        List<String> mapTypes = getConfiguredMapTypes();
        int currentStyle = mapTypes.indexOf(mCurrentMapType);
        int nextStyle = currentStyle == mapTypes.size() - 1 ? 0 : currentStyle + 1;
        this.mCurrentMapType = mapTypes.get(nextStyle);

        updateForSelectedMapStyle();
    }

    /**
     * Applies mCurrentMapType, defaulting to the first configured type. The offline overlays that
     * don't belong to the chosen type are hidden, not removed, so switching back only makes them
     * visible again.
     */
    private void updateForSelectedMapStyle() {

        List<String> mapTypes = getConfiguredMapTypes();

        if (mCurrentMapType == null) {
            mCurrentMapType = mapTypes.get(0);
        }

        // A type string that matches no case leaves the base map type unchanged, and the checks
        // below then hide both offline layers.
        switch (mCurrentMapType) {
            case MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case MAP_TYPE_OFFLINE_OVERLAY:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_TILES:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                addOfflineTiles(true);
                break;
            case MAP_TYPE_OFFLINE_TILES_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addOfflineTiles(true);
                break;
            case MAP_TYPE_OFFLINE_TILES_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineTiles(true);
                break;
        }

        if (!mCurrentMapType.equals(MAP_TYPE_OFFLINE_OVERLAY)) {
            removeOfflineOverlay();
        }

        if (!mCurrentMapType.startsWith("offline_tiles")) {
            removeOfflineTiles();
        }
    }

    /**
     * The tiles file is expected under the app storage directory with the name from the theme. If
     * it is missing and canCopy is true, a background task copies it from the assets and then
     * calls back with canCopy false. A copy that still leaves no file therefore shows an error
     * once instead of retrying forever.
     */
    private void addOfflineTiles(boolean canCopy) {

        if (mOfflineTileOverlay == null) {

            String tiles = Theme.getInstance().getString("modules.map.offline_tiles");

            File tilesFile = new File(StorageManager.INSTANCE.getDir(getContext()), tiles);

            if (!tilesFile.exists()) {

                if (canCopy) {
                    CopyOfflineTilesTask task = new CopyOfflineTilesTask(tiles);
                    task.execute(tilesFile);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(Localiser.INSTANCE.stringForIdentifier("offline_map_preparation_error"))
                            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                            .show();
                }

            } else {

                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                // MapBoxOfflineTileProvider serves the tiles from the local file, so this layer
                // needs no network.
                tileOverlayOptions.tileProvider(new MapBoxOfflineTileProvider(getContext(), tilesFile));
                mOfflineTileOverlay = mMap.addTileOverlay(tileOverlayOptions);

                // The first time tiles load, the map key may be shown briefly if the theme enables
                // it.
                if (Theme.getInstance().getBoolean("modules.map.map_key")) {
                    showMapKeyFirstTimeIfNeeded();
                }
            }

        } else {
            // The overlay already exists, so it is only made visible again.
            mOfflineTileOverlay.setVisible(true);
        }
    }

    private void removeOfflineTiles() {
        if (mOfflineTileOverlay != null) {
            mOfflineTileOverlay.setVisible(false);
        }
    }

    /**
     * Builds the image overlay once. The image comes from a theme drawable, and the corners come
     * from two theme lists read as [latitude, longitude]: southwest first, then northeast, as
     * LatLngBounds requires.
     */
    private void addOfflineOverlay() {
        if (mOfflineImageOverlay == null) {

            String groundImage = Theme.getInstance().getString("modules.map.offline_overlay_image");
            int resourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), groundImage);

            List<Double> southWestCoords = Theme.getInstance().getList("modules.map.offline_overlay_southwest", Double.class);
            LatLng southWest = new LatLng(southWestCoords.get(0), southWestCoords.get(1));

            List<Double> northEastCoords = Theme.getInstance().getList("modules.map.offline_overlay_northeast", Double.class);
            LatLng northEast = new LatLng(northEastCoords.get(0), northEastCoords.get(1));

            LatLngBounds imageBounds = new LatLngBounds(southWest, northEast);

            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromResource(resourceId))
                    .positionFromBounds(imageBounds);

            mOfflineImageOverlay = mMap.addGroundOverlay(groundOverlayOptions);
        } else {
            mOfflineImageOverlay.setVisible(true);
        }
    }

    private void removeOfflineOverlay() {
        if (mOfflineImageOverlay != null) {
            mOfflineImageOverlay.setVisible(false);
        }
    }

    /**
     * Falls back to normal then satellite when the theme has no map type list.
     */
    private List<String> getConfiguredMapTypes() {
        List<String> types = null;

        if (Theme.getInstance().getData("modules.map.map_types", false) == null) {
            types = new ArrayList<>();
            types.add(MAP_TYPE_NORMAL);
            types.add(MAP_TYPE_SATELLITE);
        } else {
            types = Theme.getInstance().getList("modules.map.map_types", String.class);
        }

        return types;
    }

    /**
     * Builds, sets up and prepares the alert dialog for choosing a category from the category list.
     *
     * Also ensures the listeners are set.
     */
    private void createCategoryChooser() {
        // The dialog offers three callbacks: trail starts only, everything, and one badge group
        // with its index. Each sets mFilterIndex, rebuilds the visible lists, and redraws the
        // markers with a camera update, fading pins when a trail is shown.
        List<BadgeGroup> badgeGroups = getBadgeGroups();

        Activity activity = getActivity();

        // The dialog is built only while an activity is attached and not finishing; otherwise
        // mFilterDialog stays null.
        if (activity != null && !activity.isFinishing()) {
            mFilterDialog = new FilterDialogBuilder().build(activity, badgeGroups, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Routes
                    mFilterIndex = FILTER_INDEX_ROUTES;

                    configureVisibleMarkers();

                    updateMarkers(false, true, mRouteBundle != null, true);
                    return Unit.INSTANCE;
                }
            }, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Everything
                    mFilterIndex = -1;

                    configureVisibleMarkers();

                    updateMarkers(false, true, mRouteBundle != null, true);
                    return Unit.INSTANCE;
                }
            }, new Function2<BadgeGroup, Integer, Unit>() {
                @Override
                public Unit invoke(BadgeGroup badgeGroup, Integer integer) {
                    mFilterIndex = integer;

                    configureVisibleMarkers();

                    updateMarkers(false, true, mRouteBundle != null, true);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * The flag is cleared before the camera moves, because moveCamera itself triggers another
     * camera change callback.
     */
    private void moveCameraOnFirstView() {
        mFirstView = false;

        CameraUpdate cameraUpdate = null;
        // One visible place zooms to its pin; otherwise a loaded trail frames its bounding box.
        // getBoundingBoxForRoute fills [south lat, west lon, north lat, east lon], which is read
        // here as the southwest then northeast corners.
        if (mVisiblePlaces != null && mVisiblePlaces.size() == 1) {
            cameraUpdate = cameraUpdateForSinglePlace();
        } else if (mRouteBundle != null) {
            double[] boundingBox = new double[4];
            mRouteBundle.getBoundingBoxForRoute(boundingBox);

            LatLngBounds mapBounds = new LatLngBounds(
                    new LatLng(boundingBox[0], boundingBox[1]),
                    new LatLng(boundingBox[2], boundingBox[3])
            );


            cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, calculateLatLngBoundsPadding());
        }

        if (cameraUpdate != null) {
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Padding is three times the larger side of the waypoint pin image, scaled down by
     * scaledDensity. For example, a 60 by 90 px pin at scaledDensity 3 gives max(60, 90) = 90. It
     * is 20 when the theme names no pin drawable.
     */
    private int calculateLatLngBoundsPadding() {

        int pinResId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));
        if (pinResId == 0) {
            return 20;
        }
        Bitmap sampleMapPin = BitmapFactory.decodeResource(getContext().getResources(), pinResId);
        float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        int padding = (int) Math.max(sampleMapPin.getWidth() / scaledDensity * 3, sampleMapPin.getHeight() / scaledDensity * 3);
        Log.d("Using padding " + padding);
        return padding;
    }

    /**
     * Centres on the first place marker, or else the first trail-start marker. It returns null
     * before updateMarkers has made the lists, or when both are empty.
     */
    private CameraUpdate cameraUpdateForSinglePlace() {

        if (mPlaceMarkers == null) {
            return null;
        }

        double lat;
        double lon;
        if (mPlaceMarkers.size() > 0) {
            LatLng pos = mPlaceMarkers.get(0).getPosition();
            lat = pos.latitude;
            lon = pos.longitude;
        } else if (mRouteStartMarkers.size() > 0) {
            LatLng pos = mRouteStartMarkers.get(0).getPosition();
            lat = pos.latitude;
            lon = pos.longitude;
        } else {
            return null;
        }
        // The zoom level comes from the theme key "modules.map.zoom_pin_default".
        return CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), Theme.getInstance().getFloat("modules.map.zoom_pin_default"));
    }

    /**
     * Gets the walking route bundle from the ID provided in the {@link #ROUTE_BUNDLE_ID_EXTRA}
     * extra.
     *
     * @return the bundle
     */
    protected TrailBundle getWalkingRouteBundle() {
        // Returns null without the extra, and logs an error when the id doesn't resolve to a trail
        // bundle.
        String bundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
        if (bundleId == null) {
            return null;
        }
        TrailBundle walkingRouteBundle = LanbeTroBundleManager.getBundle(getActivity(), bundleId, "Trails", null, TrailBundle.class);
        if (walkingRouteBundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Walking route bundle cannot be loaded: " + bundleId);
        }
        return walkingRouteBundle;
    }

    /**
     * Draws every trail's track as a polyline in the trail colour for its section. It returns
     * quietly when the fragment is detached.
     */
    private void addAllRouteTracksToMap() {

        Context context = getContext();
        if (context == null) {
            return;
        }

        List<TrailBundle> routes = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (TrailBundle route : routes) {

            int trailColor = Theme.getInstance().getColor(route.getSection(), "modules.map.trail_color");

            addTrack(route.getTrackPoints(), builder, false, trailColor);
        }
    }

    /**
     * Creates the polyline based on the walking track bundle track points.
     *
     * When track points have been added to the polyline waypoints are received and added.
     *
     * The method also sets the view point of the map.
     *
     * The toolbar title is set from the Theme settings.
     *
     * @param routeBundle   the walkingRouteBundle to view
     * @param boundsOnly    If only the route bounds should be calculated.
     */
    private void addRoute(TrailBundle routeBundle, boolean boundsOnly) {

        // The track and the waypoints both extend the same bounds. When boundsOnly is set, only
        // the camera and the title change and nothing is drawn.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        boolean trackAdded = addTrack(routeBundle.getTrackPoints(), builder, boundsOnly, getColor("modules.map.trail_color"));

        boolean wayPointsAdded = addWayPoints(routeBundle.getWayPoints(), builder, boundsOnly);

        // With neither points nor waypoints the builder is empty, and building it would throw, so
        // the camera and title are left alone.
        if (!trackAdded && !wayPointsAdded) {
            return;
        }

        LatLngBounds mapBounds = builder.build();

        // Before layout the view size is 0. The sized newLatLngBounds overload works before
        // layout, so a 480 by 480 guess is used; the bounds-only pass adds no padding.
        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        if (width == 0 || height == 0) {
            // For now guess at some sizes
            width = 480;
            height = 480;
        }

        Log.d(OnlineMapFragment.class.getName(), "width " + width + ", height " + height);

        // Add padding unless only the bounds are calculated.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, width, height, !boundsOnly ? calculateLatLngBoundsPadding() : 0);

        mMap.moveCamera(cameraUpdate);

        // The "{name}" in the theme title is replaced with the trail title. For example, "Trail:
        // {name}" and "River Walk" give "Trail: River Walk".
        if (Theme.getInstance().has("modules.trails.trail_title")) {
            String title = Theme.getInstance().getString("modules.trails.trail_title");
            title = title.replace("{name}", routeBundle.getTitle());

            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(Localiser.INSTANCE.stringForIdentifier("TrailTitle"));
        }

        // This runs only on the full pass, which populateMap makes once, so the requested waypoint
        // dialog and the TrailViewed analytics event happen once per map load.
        if (!boundsOnly) {
            int waypointToShow = getArgumentInt(SHOW_WAYPOINT_EXTRA, -1);
            if (waypointToShow != -1) {
                showWayPointInformation(routeBundle.getWaypointTitle(waypointToShow), routeBundle.getWaypointDescription(waypointToShow), waypointToShow);
            }

            AnalyticsManager.INSTANCE.event(new AnalyticsEvent("TrailViewed", routeBundle.getBundleId(), null));
        }
    }

    /**
     * Returns false for a null or empty list. Every point extends the bounds; the polyline is
     * added only on a full pass, at twice the theme width, as a geodesic line in the given colour.
     */
    private boolean addTrack(List<Waypoint> trackPoints, LatLngBounds.Builder builder, boolean boundsOnly, int trailColor) {

        if (trackPoints == null || trackPoints.size() == 0) {
            Log.d(OnlineMapFragment.class.getName(), "No track points");
            return false;
        }

        PolylineOptions rectOptions = new PolylineOptions();

        rectOptions.zIndex(Z_INDEX_TRACK);

        for (Waypoint trackPoint : trackPoints) {

            LatLng point = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());

            if (!boundsOnly) {
                rectOptions.add(point);
            }

            builder.include(point);
        }

        if (!boundsOnly) {

            rectOptions.width(Theme.getInstance().getInt("modules.map.trail_width") * 2)
                    .color(trailColor).geodesic(true);

            //Make sure the route is there
            mMap.addPolyline(rectOptions);
        }

        return true;
    }

    /**
     * Loops through the waypoints of a walking route and adding them to the Google Map, as well as
     * adding them to {@link #mWaypointMarkers}.
     *
     * The the method will determine if the waypoint should use a MapPin or an image that has been
     * defined in the theme.
     *
     * @param wayPoints     the list of waypoints for the associated walking route
     * @return true if there were waypoints that could be added to the map, otherwise false
     */
    private boolean addWayPoints(List<Waypoint> wayPoints, LatLngBounds.Builder builder, boolean boundsOnly) {

        // Returns false when there are no waypoints, the theme hides them, or the user has hidden
        // places and waypoints. The bounds then come from the track alone.
        if (wayPoints == null || wayPoints.size() == 0 ||
                Theme.getInstance().getBoolean("modules.map.hide_waypoints") ||
                !mPlacesWaypointsVisible) {
            Log.e(OnlineMapFragment.class.getName(), "No waypoints");
            return false;
        }

        // The list is replaced on each call. Callers that redraw must remove the old markers
        // first, as togglePlacesWaypoints does.
        mWaypointMarkers = new ArrayList<>();

        int index = 0;

        Boolean usePins = Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin");

        for (Waypoint wayPoint : wayPoints) {

            Double latitude, longitude;
            latitude = wayPoint.getLatitude();
            longitude = wayPoint.getLongitude();

            // Waypoints without coordinates are skipped, and the index does not advance for them.
            if (latitude == null || longitude == null) {
                continue;
            }

            LatLng pos = new LatLng(latitude, longitude);

            builder.include(pos);

            if (!boundsOnly) {
                MarkerOptions marker = new MarkerOptions().position(pos)
                        .zIndex(Z_INDEX_WAYPOINTS);

                // In pin mode the waypoint uses its linked place's pin. When there is no linked
                // place or no resource (0), it falls back to the numbered waypoint icon.
                if (usePins) {
                    String placeId = mRouteBundle.getPlaceIdForWaypoint(index);
                    int placeResourceId = drawableResourceIdForPlace(null, LanbeTroBundleManager.getBundle(getContext(), placeId, "PageBundles", "place", PageBundle.class));
                    if (placeResourceId == 0) {
                        marker.icon(iconForWaypointMarker(index));
                    } else {
                        marker.icon(BitmapDescriptorFactory.fromResource(placeResourceId));
                    }
                } else {
                    marker.icon(iconForWaypointMarker(index));
                }
                mWaypointMarkers.add(mMap.addMarker(marker));
            }

            index++;
        }

        return true;

    }

    /**
     * Pin image precedence: the completed pin; then the no-place pin, if the waypoint has no
     * linked place and the theme defines one; then the trail's media library pin; then the theme
     * waypoint pin. The label is index + 1 (index 0 shows "1"), or empty when numbers are
     * disabled. The drawable is drawn into an ARGB_8888 bitmap at its intrinsic size.
     */
    BitmapDescriptor iconForWaypointMarker(int index) {

        FragmentActivity activity = getActivity();
        // Returns null while the fragment is detached.
        if (activity == null) {
            return null;
        }

        int pinResourceId = 0;
        Bitmap b = null;

        if (mTrailCompletionManager.isWaypointCompleted(index, mRouteBundle.getBundleId())) {
            pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(activity, Theme.getInstance().getString("modules.map.map_pin_waypointcompleted"));
        } else if (!mTrailCompletionManager.isWaypointConnectedToPlace(index, mRouteBundle.getBundleId())
                && Theme.getInstance().has("modules.map.map_pin_waypointnoplace")) {
            pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(activity, Theme.getInstance().getString("modules.map.map_pin_waypointnoplace"));
        } else {
            if (mRouteBundle.getMediaLibraryWaypointPinName() != null) {
                b = MediaLibrary.INSTANCE.bitmapWithName(activity, mRouteBundle.getMediaLibraryWaypointPinName(), true, 3);
            }
            if (b == null) {
                pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(getActivity(), Theme.getInstance().getString("modules.map.map_pin_waypoint"));
            }
        }

        String name;

        if (mDisableWaypointNumber) {
            name = "";
        } else {
            name = String.format(Locale.UK, "%d", index + 1);
        }

        Drawable d;

        if (b == null) {
            d = new MapPinDrawable(getActivity(), pinResourceId, name, false);

        } else {
            d = new MapPinDrawable(getActivity(), b, name, false);

        }

        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);


        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    private void updateMarkers(boolean removeExisting, boolean shouldAddRouteStarts,
                               boolean shouldFadePins, boolean updateCameraPosition) {
                /* Remove any markers */

        if (mPlaceMarkers == null) {
            // removeExisting false clears the old place and trail-start markers and adds new ones.
            // removeExisting true keeps them and only gathers bounds, because the add methods skip
            // creating markers then. The camera moves only when some pin extended the bounds and
            // updateCameraPosition is set.
            mPlaceMarkers = new ArrayList<>();
        }

        if (mRouteStartMarkers == null) {
            mRouteStartMarkers = new ArrayList<>();
        }

        if (!removeExisting) {
            for (Marker marker : mPlaceMarkers) {
                marker.remove();
            }

            for (Marker marker : mRouteStartMarkers) {
                marker.remove();
            }

            mPlaceMarkers.clear();
            mRouteStartMarkers.clear();
            // No pin shows the beacon highlight now, so it is applied again below.
            mCurrentBeaconPlaceId = null;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean boundsChanged = false;

        // boundsChanged becomes true once any place extends the bounds.
        if (mVisiblePlaces != null) {

            for (PageBundle place : mVisiblePlaces) {

                boolean added = addPageBundleToMap(place, builder, removeExisting, shouldFadePins);

                if (!boundsChanged && added) {
                    boundsChanged = true;
                }
            }

            // Markers may have just been rebuilt with their normal icons, so the current beacon
            // highlight is applied again.
            updateUsingSavedCurrentBeaconPlace();
        }

        if (shouldAddRouteStarts && mVisibleRouteStartingPoints != null) {

            for (TrailBundle route : mVisibleRouteStartingPoints) {

                // Trails without a start location or a pin name get no start marker.
                if (!route.isLocationAvailable() || route.getPin() == null) {
                    continue;
                }

                boolean added = addRouteStartToMap(route, builder, removeExisting);

                if (!boundsChanged && added) {
                    boundsChanged = true;
                }
            }
        }

        // With no included points, LatLngBounds.Builder.build would throw, so the camera is left
        // where it is.
        if (!boundsChanged) {
            return;
        }

        if (!updateCameraPosition) {
            return;
        }

        LatLngBounds mapBounds = builder.build();

        int width = mMapView.getView().getWidth();
        int height = mMapView.getView().getHeight();

        if (width == 0 || height == 0) {
            // For now guess at some sizes
            width = 480;
            height = 480;
        }

        CameraUpdate cameraUpdate = null;
        // Exactly one marker zooms straight to it. Otherwise the camera fits the bounds, with pin
        // padding only when markers were actually added.
        if (mPlaceMarkers.size() + mRouteStartMarkers.size() == 1) {
            cameraUpdate = cameraUpdateForSinglePlace();
        } else {
            // Add padding for subsequent
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds, width, height, !removeExisting ? calculateLatLngBoundsPadding() : 0);
        }

        if (cameraUpdate != null) {
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Checks to see if the place is related to current trail.
     *
     * @param page  the page bundle to check
     * @return  True if the place is related to current trail, otherwise false.
     */
    private boolean isPlaceRelatedToCurrentTrail(PageBundle page) {

        // A trail with no badge groups counts every place as related. Otherwise one shared badge
        // group string is enough; for example, place ["Food", "History"] and trail ["History"]
        // match.
        if (mRouteBundle.getBadgeGroups() == null || mRouteBundle.getBadgeGroups().length == 0) {
            return true;
        }

        for (String pl : page.getBadgeGroups()) {
            for (String tr : mRouteBundle.getBadgeGroups()) {
                if (tr.equals(pl)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the places to the Google Map, and the items in the mPlaceMarkers array. It also
     * determines if the place is available, and related to the current trail if a trail is being
     * viewed.
     *
     * @param page  the page bundle to shown on map
     * @param builder   the builder for the map bounds
     * @return  true if the page bundle was included in the map bounds, otherwise false
     */
    private boolean addPageBundleToMap(PageBundle page, LatLngBounds.Builder builder, boolean removeExisting, boolean shouldFadePin) {
        boolean updateBounds = false;

        // Places linked to one of the trail's waypoints are skipped, since the waypoint marker
        // stands for them.
        if (mRouteBundle != null && Arrays.asList(mRouteBundle.getPlaceIdsWithLinkedWaypoints()).contains(page.getBundleId())) {
            // If it is a walking route related to a waypoint then don't add it to
            // the map
            return false;
        }

        // With the related-places theme flag set, places that share no badge group with the trail
        // are skipped.
        if (mRouteBundle != null && mShowOnlyRelatedPlacesForTrails && !isPlaceRelatedToCurrentTrail(page)) {
            return false;
        }

        LatLng latLng = new LatLng(page.getLatitude(), page.getLongitude());

        BitmapDescriptor icon;

        boolean pinOnly = page.isPinOnly();

        // Only places flagged for the default map, and not pin-only, extend the bounds, so the
        // camera frames the main places.
        if (page.isIncludeInDefaultMap() && !pinOnly) {
            builder.include(latLng);
            updateBounds = true;
        }

        if (!removeExisting) {

            FragmentActivity activity = getActivity();

            if (activity != null) {
                // Icon precedence: the media library pin, then a media library image under the pin
                // name, then the theme drawable from drawableResourceIdForPlace.
                icon = MediaLibrary.INSTANCE.bitmapDescriptorWithName(activity, page.getMediaLibraryPin(), true, 3);
                if (icon == null) {
                    icon = MediaLibrary.INSTANCE.bitmapDescriptorWithName(activity, page.getPinName(), true, 1);
                }
            } else {
                icon = null;
            }

            if (icon == null) {
                int pinResourceId = drawableResourceIdForPlace(null, page);
                icon = BitmapDescriptorFactory.fromResource(pinResourceId);
            }

            MarkerOptions marker = new MarkerOptions().position(latLng)
                    .zIndex(Z_INDEX_PLACES)
                    .snippet(page.getBundleId())
                    .icon(icon);

            // Faded pins use the theme opacity; 0 counts as unset and gives 0.5.
            if (shouldFadePin) {
                float greyTransparencyPins = (float) Theme.getInstance().getDouble("modules.trails.pin_opacity");

                if (greyTransparencyPins == 0) {
                    greyTransparencyPins = 0.5f;
                }

                marker.alpha(greyTransparencyPins);
            }

            mPlaceMarkers.add(mMap.addMarker(marker));
        }
        return updateBounds;
    }

    /**
     * Resource precedence: the beacon pin when this is the closest beacon place (which also
     * records mCurrentBeaconPlaceId), then the place's pin name, then the theme map_pins entry for
     * its first badge group, lower-cased, then the theme default pin. It returns 0 when nothing
     * matches or the page is null. For example, a place with no pin name and badge groups ["Food"]
     * looks up "food".
     */
    private int drawableResourceIdForPlace(String closestPlaceId, PageBundle page) {
        if (page == null) {
            return 0;
        }

        int pinResourceId = 0;

        if (closestPlaceId != null && closestPlaceId.equals(page.getBundleId())) {
            pinResourceId = Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_pin_beacon");
            mCurrentBeaconPlaceId = closestPlaceId;
        }

        // Otherwise use default
        if (pinResourceId == 0 && page.getPinName() != null) {
            pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), page.getPinName().toLowerCase());
        }
        if (pinResourceId == 0 && page.getBadgeGroups() != null && page.getBadgeGroups().length > 0) {
            String category = page.getBadgeGroups()[0].toLowerCase();
            String drawableFileName = Theme.getInstance().getValueForKey("modules.map.map_pins", category);
            if (drawableFileName != null) {
                pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), drawableFileName);
            }
        }
        if (pinResourceId == 0) {
            String drawableFileName = Theme.getInstance().getString("modules.map.map_pin_default");
            if (drawableFileName != null) {
                pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), drawableFileName);
            }
        }
        return pinResourceId;
    }

    /**
     * Adds a trail-start pin. It returns false when detached and otherwise reports whether the
     * start extended the bounds.
     */
    private boolean addRouteStartToMap(TrailBundle route, LatLngBounds.Builder builder, boolean removeExisting) {

        // Adds the pin for the start of a route

        Context context = getContext();
        if (context == null) {
            return false;
        }

        LatLng latLng = new LatLng(route.getLatitude(), route.getLongitude());

        boolean updateBounds = false;

        // An absent "route_start_in_default_bounds" key counts as true, so trail starts frame the
        // camera unless the theme turns it off.
        if (route.isIncludeInDefaultMap() && (!Theme.getInstance().has("modules.map.route_start_in_default_bounds") || Theme.getInstance().getBoolean("modules.map.route_start_in_default_bounds"))) {
            builder.include(latLng);
            updateBounds = true;
        }

        if (!removeExisting) {
            BitmapDescriptor icon = null;

            FragmentActivity activity = getActivity();

            if (activity != null) {
                icon = MediaLibrary.INSTANCE.bitmapDescriptorWithName(activity, route.getMediaLibraryTrailStartPinName(), true, 3);
            }

            if (icon == null) {
                int pinResourceId = Theme.getInstance().getDrawableResourceFromFilename(context, route.getPin());
                if (pinResourceId != 0) {
                    icon = BitmapDescriptorFactory.fromResource(pinResourceId);
                }
            }

            // Without an icon no marker is added, but the bounds result is still returned, so the
            // camera can frame a start that has no pin.
            if (icon == null) {
                Log.e("Could not get resource drawable for route start");
                return updateBounds;
            }

            MarkerOptions marker = new MarkerOptions().position(latLng)
                    .zIndex(Z_INDEX_ROUTE_START)
                    .snippet(route.getBundleId())
                    .icon(icon);

            mRouteStartMarkers.add(mMap.addMarker(marker));
        }

        return updateBounds;
    }

    /**
     * Builds the callout subtitle. The visit text is either visited/not visited or a count; for
     * example, 3 check-ins fill MapMultipleVisits with 3, and 0 check-ins also use
     * MapMultipleVisits. With check-in allowed and a known location, distance and visits are
     * combined; without check-in, only the distance is shown.
     */
    private String updateDistance(PageBundle bundle) {

        int checkIns = mCheckInManager.numberOfCheckIns(bundle);
        String checkInDescription = null;

        if (Theme.getInstance().getBoolean("modules.map.visits_yes_or_no")) {

            if (mCheckInManager.numberOfCheckIns(bundle) > 0) {
                checkInDescription = Localiser.INSTANCE.stringForIdentifier("MapVisited");
            } else {
                checkInDescription = Localiser.INSTANCE.stringForIdentifier("MapNotVisited");
            }

        } else if (checkIns == 1) {

            checkInDescription = Localiser.INSTANCE.stringForIdentifier("MapOneVisit");

        } else {

            checkInDescription = String.format(Localiser.INSTANCE.stringForIdentifier("MapMultipleVisits"), checkIns);
        }

        String distanceText;

        if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            double distance = bundle.getDistance(getLastLocation());

            if (distance < 0) {   // Doesn't have a GPS location
                distanceText = checkInDescription;
            } else {
                distanceText = String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceWithVisits"), bundle.getDistanceString(getActivity(), getLastLocation()), checkInDescription);
            }
        } else {
            distanceText = bundle.getDistanceString(getActivity(), getLastLocation());
        }

        return distanceText;
    }

    /**
     * Clicking the callout opens the trail info screen when the theme enables it, or otherwise
     * this map for that trail. The callout is dismissed only in the second case.
     */
    private void showRouteInformation(final TrailBundle routeBundle) {

        CalloutClickListener listener = new CalloutClickListener() {
            @Override
            public void calloutClicked(AlertDialog currentAlertDialog) {
                Intent intent;
                Boolean showInfo = Theme.getInstance().getBoolean("modules.trails.show_info_screen");

                if (showInfo) {
                    intent = new Intent(getActivity(), TrailInfoActivity.class);
                    intent.putExtra(TrailInfoFragment.Companion.getEXTRA_TRAIL_BUNDLE_ID(), routeBundle.getBundleId());
                } else {
                    intent = new Intent(getContext(), OnlineMapActivity.class);
                    intent.putExtra(ROUTE_BUNDLE_ID_EXTRA, routeBundle.getBundleId());
                    currentAlertDialog.dismiss();
                }
                startActivity(intent);
            }
        };

        // The subtitle is the trail's own distance text.
        showCallout(routeBundle.getTitle(),
                routeBundle.getDistance(),
                routeBundle.getBadgePath().getAbsolutePath(),
                listener);
    }

    /**
     * Does nothing for a null place or a detached fragment. Clicking the callout dismisses it and
     * opens the place screen.
     */
    private void showPlaceInformation(final PageBundle pageBundle) {

        if (pageBundle == null) {
            return;
        }

        final Context context = getContext();

        if (context == null) {
            return;
        }

        CalloutClickListener listener = new CalloutClickListener() {
            @Override
            public void calloutClicked(AlertDialog currentAlertDialog) {
                Intent intent = new Intent(context, PlaceActivity.class);
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageBundle.getBundleId());
                currentAlertDialog.dismiss();
                startActivity(intent);
            }
        };

        showCallout(pageBundle.getTitle(), updateDistance(pageBundle), pageBundle.getBadgePath().getAbsolutePath(), listener);
    }

    private void showCallout(String title, String distanceString, String imageName, final CalloutClickListener listener) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.map_dialog,
                (ViewGroup) getRootView().findViewById(R.id.layout_root));

        ((TextView) dialogView.findViewById(R.id.title)).setText(title);
        ((TextView) dialogView.findViewById(R.id.distance)).setText(distanceString);

        // The badge image loads from file when it exists; otherwise the bundled missing icon is
        // shown.
        ImageView imageView = dialogView.findViewById(R.id.image);
        File imageFile = new File(imageName);
        if (imageFile.exists()) {
            mImageLoader.load(imageName, imageView);
        } else {
            imageView.setImageResource(R.drawable.missing_icon);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        // The whole dialog view is clickable. The listener gets the dialog so it can decide
        // whether to dismiss it.
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.calloutClicked(alertDialog);
            }
        });
    }

    /**
     * Returns null when the waypoint has no linked place or the place doesn't load. A found place
     * is loaded before it is returned.
     */
    private PageBundle placeForWaypointIndex(int wayPointIndex) {

        String placeIdForThisWayPoint = mRouteBundle.getPlaceIdForWaypoint(wayPointIndex);
        PageBundle pageBundle = null;

        if (placeIdForThisWayPoint != null) {
            pageBundle = LanbeTroBundleManager.getBundle(getContext(), placeIdForThisWayPoint, "PageBundles", "place", PageBundle.class);
            if (pageBundle != null) {
                pageBundle.loadBundle();
            }
        }

        return pageBundle;
    }

    /**
     * Builds the waypoint dialog, whose callbacks open the linked place or check in to it.
     */
    public void showWayPointInformation(String message, String routeDescriptionBody, int wayPointIndex) {
        ViewGroup viewGroup = getRootView().findViewById(R.id.layout_root);
        PageBundle placeForThisWayPoint = placeForWaypointIndex(wayPointIndex);
        final WaypointInformationDialog dialog = new WaypointInformationDialog(getActivity(), viewGroup, message, routeDescriptionBody, placeForThisWayPoint, mRouteBundle, getLastLocation(), wayPointIndex);

        dialog.setListener(new WaypointInformationDialog.WaypointInformationDialogListener() {
            @Override
            public void onShowLinkedPlace(PageBundle placeForThisWayPoint) {
                showLinkedPlace(placeForThisWayPoint);
            }

            @Override
            public void onCheckInToPlace(PageBundle pageBundle) {
                checkInToWaypointPlace(pageBundle);
            }
        });

        // Check if can check in to this place
        String activeTrail = mTrailCompletionManager.activeTrail();
        // A check-in is offered only when this trail is the active one and the linked place isn't
        // completed for it. A non-cancellable progress dialog covers the asynchronous check, and
        // the waypoint dialog opens once the result arrives.
        if (placeForThisWayPoint != null && activeTrail != null && activeTrail.equals(mRouteBundle.getBundleId())
                && !mTrailCompletionManager.isPlaceCompletedForTrail(placeForThisWayPoint.getBundleId(), mRouteBundle.getBundleId())) {
            mProgressDialog = new ProgressDialog(getContext());

            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_seeing_if_checkin_available"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            mCheckInManager.determineIfCanCheckIn(placeForThisWayPoint, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean checkInAvailable) {
                    mProgressDialog.dismiss();
                    dialog.setCheckInAvailable(checkInAvailable);
                    dialog.show();
                    return null;
                }
            });
        } else {
            dialog.show();
        }
    }

    /**
     * Records the trail check-in and a daily check-in for the place. A plain check-in shows a
     * confirmation, a finished trail shows the completion dialog, and other statuses show nothing.
     * The waypoint icons are redrawn in every case.
     */
    public void checkInToWaypointPlace(PageBundle currentPlace) {
        StoreTrailCheckinStatus status = mTrailCompletionManager.storeTrailCheckin(currentPlace.getBundleId(), mRouteBundle.getBundleId());
        mCheckInManager.checkInToday(currentPlace);

        switch (status) {
            case CHECKED_IN: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInTitle"))
                        .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);

                builder.setMessage(String.format(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInBody"), currentPlace.getTitle()));
                builder.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                builder.show();

                break;
            }
            case TRAIL_COMPLETE:
                new SurveyBundleManager(getContext()).updateSurveyAvailability(getContext(), "trail", mRouteBundle.getBundleId(), true);
                trailCompleted();
                break;
            default:
                break;
        }

        updateWaypoints();
    }

    /**
     * The message mentions the reward when one is linked to the trail, and then offers a button to
     * the rewards screen. The trail is stopped before the dialog appears. When sharing is enabled,
     * the share button replaces the neutral OK button.
     */
    private void trailCompleted() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString("WaypointCheckInTitle"))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);

        if (associatedReward() != null) {

            builder.setMessage(getString("TrailRewardUnlocked"));

            builder.setPositiveButton(getString("TrailSeeMyRewards"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent rewardsIntent = new Intent(getContext(), RewardsActivity.class);
                    startActivity(rewardsIntent);
                }
            });
            builder.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
        } else {
            builder.setMessage(getString("TrailCompletedTrail"));
        }

        mTrailCompletionManager.stopTrail();

        if (Theme.getInstance().getBoolean("modules.trails.share_enabled")) {
            builder.setNeutralButton(getString("TrailShare"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    shareTrailCompletion();
                }
            });
        }

        builder.show();

    }

    /**
     * The theme can turn off icon refreshes. Otherwise each waypoint marker gets a new icon from
     * its list position.
     */
    private void updateWaypoints() {

        if (Theme.getInstance().getBoolean("modules.map.map_pin_disable_waypoint_updates")) {
            return;
        }

        if (mWaypointMarkers != null) {

            int index = 0;

            for (Marker marker : mWaypointMarkers) {
                marker.setIcon(iconForWaypointMarker(index));
                ++index;
            }
        }
    }

    /**
     * The text is the theme share format filled with the trail title, followed by a space and the
     * theme share link, sent through the system chooser.
     */
    private void shareTrailCompletion() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String text = String.format(Theme.getInstance().getString("modules.trails.share_text"), mRouteBundle.getTitle());
        text += " " + Theme.getInstance().getString("modules.trails.share_url");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, Localiser.INSTANCE.stringForIdentifier("map_share_trail_completion")));
    }

    /**
     * Looks up the theme's reward bundle; null when that bundle isn't found, otherwise the reward
     * for this trail, if any.
     */
    public Reward associatedReward() {
        RewardBundle rewardBundle = LanbeTroBundleManager.getBundle(getContext(), Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.Companion.getCONTAINER(), null, RewardBundle.class);

        if (rewardBundle == null) {
            return null;
        }

        return rewardBundle.rewardForTrail(mRouteBundle);
    }

    public void showLinkedPlace(PageBundle linkedPlace) {
        Intent intent = new Intent(getContext(), PlaceActivity.class);
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", linkedPlace.getBundleId());
        startActivity(intent);
    }

    /**
     * Opens the description screen only when the trail bundle loads; otherwise it logs an error.
     */
    public void showRouteDescription(String routeBundleId) {
        TrailBundle routeBundle = LanbeTroBundleManager.getBundle(getActivity(), routeBundleId, "Trails", null, TrailBundle.class);
        if (routeBundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Could not load route bundle " + routeBundleId);
            return;
        }

        Intent intent = new Intent(getActivity(), RouteDescriptionActivity.class);
        intent.putExtra(RouteDescriptionFragment.EXTRA_ROUTE_ID, routeBundleId);
        startActivity(intent);
    }

    /**
     * Theme flags remove the map key and toggle items. A single place hides both the route and
     * filter items, a trail shows only the route item, and the all-places view shows the filter
     * unless the theme hides it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_map, menu);

        MenuItem routeItem = menu.findItem(R.id.action_route_description);
        MenuItem filterItem = menu.findItem(R.id.action_filter);

        if (Theme.getInstance().has("general.ui_actions_font")) {
            filterItem.setTitle(Theme.getInstance().getSpannable(getContext(), Localiser.INSTANCE.stringForIdentifier("MapFilterButton"), "general.ui_actions_font"));
        } else {
            filterItem.setTitle(Localiser.INSTANCE.stringForIdentifier("MapFilterButton"));
        }

        if (!Theme.getInstance().getBoolean("modules.map.map_key")) {
            menu.removeItem(R.id.action_show_map_key);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_pinonly_enabled")) {
            menu.removeItem(R.id.action_toggle_markers);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_waypointplace_enabled")) {
            menu.removeItem(R.id.action_toggle_places_waypoints);
        }

        if (isSinglePlace()) {
            routeItem.setVisible(false);
            filterItem.setVisible(false);
        } else if (isRoute()) {
            routeItem.setVisible(true);
            filterItem.setVisible(false);
        } else if (isShowingAllPlaces()) {
            routeItem.setVisible(false);
            filterItem.setVisible(!Theme.getInstance().getBoolean("modules.map.filter_hidden"));

        }
    }

    private boolean isRoute() {
        String routeBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
        return routeBundleId != null;
    }

    private boolean isSinglePlace() {
        String placeId = getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null);
        return placeId != null;
    }

    public boolean isShowingAllPlaces() {
        return !isSinglePlace();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_filter:
                // mFilterDialog is null in route-only mode or when there was no activity at setup;
                // the filter item is hidden in the route view.
                mFilterDialog.show();
                return true;
            case R.id.action_route_description:
                String routeBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
                showRouteDescription(routeBundleId);
                return true;

            case R.id.action_show_map_key:
                toggleMapKey();
                return true;

            case R.id.action_toggle_markers:
                toggleMarkers(item);
                return true;

            case R.id.action_toggle_places_waypoints:
                togglePlacesWaypoints(item);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the beacon highlight. For example, when the closest place changes from A to B, A's
     * marker gets its normal pin back, because the ids differ, and B gets the beacon pin, which
     * sets mCurrentBeaconPlaceId to B. When it changes to none, A is reset and the id is cleared.
     * It returns early before any place markers exist.
     */
    private void updateCurrentPlaceBeacon(String closestPlaceId) {

        if (mPlaceMarkers == null) {
            return;
        }

        // If we were in range of a place but now it isn't the closest, update the pin
        if (mCurrentBeaconPlaceId != null && (closestPlaceId == null || !mCurrentBeaconPlaceId.equals(closestPlaceId))) {
            // The previous place's icon is rebuilt with the new closest id. Since that id doesn't
            // match this place, the normal pin is chosen.
            PageBundle placeToUpdate = LanbeTroBundleManager.getBundle(getContext(), mCurrentBeaconPlaceId, "PageBundles", "place", PageBundle.class);
            for (Marker marker : mPlaceMarkers) {
                if (marker.getSnippet().equals(mCurrentBeaconPlaceId)) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(drawableResourceIdForPlace(closestPlaceId, placeToUpdate)));
                    Log.d(TAG, "Setting marker to previous (not here) icon");

                    break;
                }
            }
        }

        // Highlights the newly closest place when it differs from the one already highlighted.
        if (closestPlaceId != null && (mCurrentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(closestPlaceId))) {
            // If we weren't in range and now are then update the marker that showing
            PageBundle placeToUpdate = LanbeTroBundleManager.getBundle(getContext(), closestPlaceId, "PageBundles", "place", PageBundle.class);
            for (Marker marker : mPlaceMarkers) {

                if (marker.getSnippet().equals(closestPlaceId)) {

                    marker.setIcon(BitmapDescriptorFactory.fromResource(drawableResourceIdForPlace(closestPlaceId, placeToUpdate)));
                    mCurrentBeaconPlaceId = closestPlaceId;
                    Log.d(TAG, "Setting marker to here icon");

                    break;
                }
            }
        }


        // Clears the id when no place is in range, even if no marker matched above.
        if (closestPlaceId == null) {
            mCurrentBeaconPlaceId = null;
        }

        if (mMap == null) {
            return;
        }

        // The my-location dot is hidden while a beacon place is highlighted and shown again once
        // none is.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(mCurrentBeaconPlaceId == null);
        }
    }

    /**
     * Returns the configured beacons whose internal id belongs to a visible place. The set drops
     * duplicate ids, and the result is empty when there are no places or no beacons.
     */
    @Override
    public List<Beacon> getBeaconsToFind() {
        List<Beacon> beacons = BeaconManager.INSTANCE.getConfiguration().getBeacons();

        if (mVisiblePlaces == null || mVisiblePlaces.size() == 0 || beacons.size() == 0) {
            return new ArrayList<>();
        }

        Set<String> beaconIds = new HashSet<>();

        for (PageBundle page : mVisiblePlaces) {
            if (page.getBeaconId() != null) {
                beaconIds.add(page.getBeaconId());
            }
        }

        List<Beacon> beaconsToFind = new ArrayList<Beacon>();

        for (Beacon beacon : beacons) {
            if (beaconIds.contains(beacon.getInternalID())) {
                beaconsToFind.add(beacon);
            }
        }

        return beaconsToFind;
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean rangeChanged) {
        // After the base class handles the beacon, the highlight is updated from the activity's
        // closest beacon place.
        super.onBeaconFound(beacon, rangeChanged);

        updateUsingSavedCurrentBeaconPlace();
    }

    /**
     * Acts only when the host is a BaseActivity; a null closest place clears the highlight.
     */
    private void updateUsingSavedCurrentBeaconPlace() {
        if (getActivity() instanceof BaseActivity) {
            PageBundle placeToUpdate = ((BaseActivity) getActivity()).getClosestBeaconPlace();
            if (placeToUpdate == null) {
                updateCurrentPlaceBeacon(null);
            } else {
                updateCurrentPlaceBeacon(placeToUpdate.getBundleId());
            }
        }
    }

    private void cancelMapErrorRunnable() {
        mHandler.removeCallbacks(mExpiredRunnable);
    }

    /**
     * Posts the delayed hide of the first-time map key.
     */
    private final Handler mShowMapKeyHandler = new Handler();

    /**
     * Shows the key only once ever: a saved preference records that it was shown.
     */
    private void showMapKeyFirstTimeIfNeeded() {
        AppPreferences preferences = new AppPreferences(getContext());

        if (preferences.isMapKeyShown()) {
            return;
        }

        preferences.setMapKeyShown(true);

        // The key is hidden again 3000 ms after it appears.
        setMapKeyVisible(true);

        // Hide after three seconds
        mShowMapKeyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapKeyVisible(false);
            }
        }, 3000);
    }

    private void toggleMapKey() {
        boolean visible = mMapKey.getVisibility() == View.VISIBLE;
        setMapKeyVisible(!visible);
    }

    /**
     * Flips the pin-only flag, updates the menu icon and shows a theme message. It then rebuilds
     * the markers without moving the camera.
     */
    private void toggleMarkers(MenuItem item) {
        mMarkersVisible = !mMarkersVisible;

        if (mMarkersVisible) {
            item.setIcon(R.drawable.markers_visible);

            String message = Theme.getInstance().getString("modules.map.hide_pinonly_visible_message");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            item.setIcon(R.drawable.markers_hidden);

            String message = Theme.getInstance().getString("modules.map.hide_pinonly_hidden_message");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        configureVisibleMarkers();

        updateMarkers(false, true, mRouteBundle != null, false);
    }

    /**
     * Flips the places-and-waypoints flag, updates the icon and shows a theme message.
     */
    private void togglePlacesWaypoints(MenuItem item) {
        mPlacesWaypointsVisible = !mPlacesWaypointsVisible;

        if (mPlacesWaypointsVisible) {
            item.setIcon(R.drawable.pins_visible);

            String message = Theme.getInstance().getString("modules.map.hide_placewaypoint_visible_message");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            item.setIcon(R.drawable.pins_hidden);

            String message = Theme.getInstance().getString("modules.map.hide_placewaypoint_hidden_message");
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        // Remove/add waypoints
        if (mRouteBundle != null) {
            // On a trail, the waypoint markers are removed and, when visible again, added back
            // with a throwaway bounds builder so the camera doesn't move.
            if (mWaypointMarkers != null) {

                for (Marker marker : mWaypointMarkers) {
                    marker.remove();
                }

                mWaypointMarkers.clear();

                if (mPlacesWaypointsVisible) {
                    addWayPoints(mRouteBundle.getWayPoints(), new LatLngBounds.Builder(), false);
                }
            }
        }

        // Rebuilds the place and trail-start markers without moving the camera.
        configureVisibleMarkers();

        updateMarkers(false, true, mRouteBundle != null, false);
    }

    /**
     * Sets the key image lazily when none is set yet. If the theme has no key image, visibility is
     * left unchanged.
     */
    private void setMapKeyVisible(boolean visible) {

        // In case the image couldn't be found when prepared
        if (mMapKey.getDrawable() == null) {
            int resId = Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_key_image");
            if (resId == 0) {
                return;
            }
            mMapKey.setImageResource(resId);
        }

        mMapKey.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Layout inflated for this fragment; it holds the map fragment, key image and buttons.
     */
    @Override
    public int getContentLayout() {
        return R.layout.activity_google_map;
    }

    /**
     * Checks the clicked marker as a waypoint first, then as a place by its snippet, then as a
     * trail start. Returning true stops the map's default centring and info window; trail starts
     * return false, so that default still happens.
     */
    private class onMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {

            int indexOfSelectedMarker = -1;

            if (mWaypointMarkers != null) {
                indexOfSelectedMarker = mWaypointMarkers.indexOf(marker);
            }

            if (indexOfSelectedMarker != -1) {
                // With the theme flag set, a waypoint opens its linked place's callout; otherwise
                // it opens the waypoint information dialog.
                boolean openPlaces = Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places");
                if (openPlaces) {
                    PageBundle place = placeForWaypointIndex(indexOfSelectedMarker);
                    showPlaceInformation(place);
                } else {
                    TrailBundle walkingRouteBundle = getWalkingRouteBundle();
                    showWayPointInformation(walkingRouteBundle.getWaypointTitle(indexOfSelectedMarker), walkingRouteBundle.getWaypointDescription(indexOfSelectedMarker), indexOfSelectedMarker);
                }
                return true;

            } else {

                // Assume it is a place
                String placeId = marker.getSnippet();
                // Pin-only places show a plain title and subtitle dialog; other places show the
                // callout with distance and visits.
                for (PageBundle bundle : mVisiblePlaces) {

                    if (bundle.getBundleId().equals(placeId)) {

                        if (bundle.isPinOnly()) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(bundle.getTitle())
                                    .setMessage(bundle.getSubtitle())
                                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                                    .show();

                        } else {
                            showPlaceInformation(bundle);
                        }

                        return true;

                    }
                }

                indexOfSelectedMarker = -1;

                if (mRouteStartMarkers != null) {
                    indexOfSelectedMarker = mRouteStartMarkers.indexOf(marker);
                }

                if (indexOfSelectedMarker != -1) {
                    String routeId = mRouteStartMarkers.get(indexOfSelectedMarker).getSnippet();
                    TrailBundle route = LanbeTroBundleManager.getBundle(getContext(), routeId, "Trails", null, TrailBundle.class);
                    showRouteInformation(route);

                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Called when a callout is clicked, with that callout's dialog.
     */
    private interface CalloutClickListener {
        void calloutClicked(AlertDialog currentAlertDialog);
    }


    /**
     * Shows a non-cancellable progress dialog, copies the tiles asset to the target file in the
     * background, then retries addOfflineTiles.
     */
    private class CopyOfflineTilesTask extends AsyncTask<File, Void, Boolean> {

        private String mTilesName;

        private ProgressDialog mProgressDialog;

        public CopyOfflineTilesTask(String mapTilesName) {
            mTilesName = mapTilesName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_preparing_offline_map"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(File... files) {

            File destinationFile = files[0];
            return AssetReader.copyAssetToFile(getContext(), mTilesName, destinationFile);
        }

        @Override
        protected void onPostExecute(Boolean resultOK) {
            mProgressDialog.dismiss();
            mProgressDialog = null;

            // canCopy false means a copy that still left no file shows the error instead of
            // copying again.
            addOfflineTiles(false);
        }
    }
}
