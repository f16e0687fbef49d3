/*
 * Gets the fine-location permission and then follows the fused location provider, handing every
 * fix to a delegate. connect either starts updates at once or asks the hosting activity for
 * permission; that activity must forward its permission result to handleOnRequestPermissionResult,
 * which then starts updates or reports a denial. startUpdates registers one callback and then
 * pushes the last known fix and a connected signal to the delegate; pause and disconnect both
 * remove the callback. mLastLocation is shared by the callback and getLastKnownLocation, and
 * mUpdating stops the callback from being registered twice.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import uk.co.lanbetro.core.R;

/**
 * Asks for the location permission from its activity, then follows the fused location provider
 * and hands each fix to its delegate.
 */
public class LocationHelper
{
    public interface LocationHelperDelegate
    {
        boolean locationUpdated(Location location);
        void onLocationHelperConnected();
        void userDeniedAccessToLocation();
    }

    /**
     * Request code matched in handleOnRequestPermissionResult; results with any other code are
     * ignored.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 7401;

    /**
     * Milliseconds between requested updates; the fastest interval is half of this, 5000 ms.
     */
    private static final long UPDATE_INTERVAL = 10000;

    private Context mContext;
    private LocationHelperDelegate mDelegate;
    private FusedLocationProviderClient mClient;
    private Location mLastLocation;
    private boolean mUpdating;

    private LocationCallback mCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult result)
        {
            Location location = result.getLastLocation();
            // A result without a last location is dropped, so neither the cached fix nor the
            // delegate changes.
            if (location == null) {
                return;
            }
            // The fix is cached first, so getLastKnownLocation returns it even when no delegate is
            // set.
            mLastLocation = location;
            if (mDelegate != null) {
                mDelegate.locationUpdated(location);
            }
        }
    };

    public LocationHelper(Context context, LocationHelperDelegate delegate)
    {
        mContext = context;
        mDelegate = delegate;
    }

    public void connect()
    {
        if (hasPermission()) {
            startUpdates();
        }
        else if (mContext instanceof Activity) {
            // If the context is not an Activity and permission is missing, nothing happens and the
            // delegate is never told.
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    public void pause()
    {
        stopUpdates();
    }

    public void disconnect()
    {
        stopUpdates();
    }

    public Location getLastKnownLocation()
    {
        // The provider is only asked when nothing is cached, and it is read only if its task has
        // already completed at the moment of the call; otherwise the cached value, possibly null,
        // is returned.
        if ((mLastLocation == null) && hasPermission()) {
            Task<Location> task = client().getLastLocation();
            if (task.isSuccessful()) {
                mLastLocation = task.getResult();
            }
        }
        return mLastLocation;
    }

    public boolean isAlertAtPlacesOn()
    {
        // When the preference has never been set, it counts as on.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.pref_check_alert_at_places), true);
    }

    public void handleOnRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }

        // An empty grantResults array, as when the request is interrupted, is treated like a
        // denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            startUpdates();
        }
        else if (mDelegate != null) {
            mDelegate.userDeniedAccessToLocation();
        }
    }

    private boolean hasPermission()
    {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private FusedLocationProviderClient client()
    {
        // The client is created lazily on first use and reused after that, so the same callback
        // object can later be removed from it.
        if (mClient == null) {
            mClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        return mClient;
    }

    private void startUpdates()
    {
        // The guard means a second connect does not register the callback twice, but the last fix
        // and the connected signal are still delivered again.
        if (!mUpdating) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(UPDATE_INTERVAL / 2);
            // Updates arrive on the main looper, so the delegate is called on the UI thread.
            client().requestLocationUpdates(request, mCallback, Looper.getMainLooper());
            mUpdating = true;
        }

        Location last = getLastKnownLocation();
        if ((last != null) && (mDelegate != null)) {
            mDelegate.locationUpdated(last);
        }
        if (mDelegate != null) {
            mDelegate.onLocationHelperConnected();
        }
    }

    private void stopUpdates()
    {
        // Stopping when not updating does nothing; clearing the flag lets a later connect register
        // again.
        if (mUpdating) {
            client().removeLocationUpdates(mCallback);
            mUpdating = false;
        }
    }
}
