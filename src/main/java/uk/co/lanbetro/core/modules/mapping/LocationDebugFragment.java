/*
 * Rebuilds one text view from the last location fix, the closest beacon place of the host
 * BaseActivity, and every place bundle. It runs when the view is set up and again on each
 * locationUpdated call. Places are listed nearest first, each with its distance, trigger radius
 * and an inside marker.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;

/**
 * Shows the current location fix and every place by distance with its trigger radius, refreshed
 * on each location update.
 */
public class LocationDebugFragment extends BaseFragment
{
    /**
     * This stays null until setupContentLayout runs, and showLocation checks for that.
     */
    private TextView mText;

    @Override
    public int getContentLayout()
    {
        return R.layout.map_location_debug;
    }

    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState)
    {
        getActivity().setTitle(R.string.map_location_debug);
        mText = (TextView) rootView.findViewById(R.id.location_debug_text);
        // The text is filled in immediately, so the screen is not blank while it waits for the
        // next location update.
        showLocation();
    }

    @Override
    public void locationUpdated()
    {
        showLocation();
    }

    private void showLocation()
    {
        // This guards against an update arriving before the view exists or after the fragment has
        // detached.
        if (mText == null || getActivity() == null)
        {
            return;
        }

        final Location location = getLastLocation();
        StringBuilder text = new StringBuilder();

        if (location == null)
        {
            text.append(getString(R.string.map_debug_no_fix));
        }
        else
        {
            // The fix age is in whole seconds, truncated: a fix 2.5e9 ns old shows as 2.
            long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000L;
            text.append(getString(R.string.map_debug_fix, location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getProvider(), age));
        }

        // The host activity must be a BaseActivity, or this cast throws.
        PageBundle beaconPlace = ((BaseActivity) getActivity()).getClosestBeaconPlace();
        if (beaconPlace != null)
        {
            text.append("\n\n").append(getString(R.string.map_debug_beacon_place, beaconPlace.getTitle()));
        }

        if (location != null)
        {
            // Places are loaded again on every refresh, so the list follows the current bundles.
            List<PageBundle> places = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
            Collections.sort(places, new Comparator<PageBundle>()
            {
                @Override
                public int compare(PageBundle a, PageBundle b)
                {
                    // The sort is ascending by distance from the current fix.
                    return Double.compare(a.getDistance(location), b.getDistance(location));
                }
            });

            for (PageBundle place : places)
            {
                double distance = place.getDistance(location);
                // A distance equal to the radius counts as inside: 40 m with a 50 m radius is
                // inside, and 60 m is not.
                String inside = distance <= place.getTriggerRadius() ? getString(R.string.map_debug_inside) : "";
                text.append("\n\n").append(getString(R.string.map_debug_place, place.getTitle(), distance, place.getTriggerRadius(), inside));
            }
        }

        mText.setText(text);
    }
}
