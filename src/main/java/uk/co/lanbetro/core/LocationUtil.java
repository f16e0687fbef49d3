/*
 * Compares two location fixes by their timestamps first and their reported accuracy second, and
 * returns whether the candidate should replace the fix the caller currently holds. If the caller
 * holds no fix yet, the candidate is accepted.
 */
package uk.co.lanbetro.core;

import android.location.Location;

/**
 * Decides whether a new fix should replace the current one: a much newer fix always does, a much
 * older one never does, and otherwise accuracy decides.
 */
public class LocationUtil
{
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null) {
            return true;
        }

        // This is positive when the candidate is later. Fixes within two minutes of each other
        // fall through to the accuracy tests; for example, a delta of 90000 ms is neither
        // significantly newer nor older.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        }
        else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a smaller value is better. The float difference is
        // truncated toward zero, so a gap under 1 m counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = (location.getProvider() == null)
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        // A newer fix that is up to 200 m less accurate is accepted only from the same provider.
        // Two null providers count as the same.
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }
}
