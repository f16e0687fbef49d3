/*
 * Turns a user position and a chosen waypoint of a trail into a walking-distance string.
 * distanceAsString keeps only the track points that have coordinates. It uses nearestIndex twice
 * to find where the user and the waypoint join the track, then adds up the leg lengths that
 * distance measures. The metre total goes to format, which reads the unit preference. No state is
 * kept between calls, and every helper is static.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import org.alternativevision.gpx.beans.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Estimates the distance from the user to a waypoint when following the trail's track: straight to
 * the nearest track point, along the track to the point nearest the waypoint, then to the waypoint.
 */
public class WaypointCalculator {

    /**
     * The estimate as display text in the units chosen in the settings, or null when there is no
     * location, no such waypoint or no track.
     */
    public String distanceAsString(Context context, TrailBundle trailBundle, Location userLocation, Integer waypointIndex) {
        if (userLocation == null || waypointIndex == null) {
            return null;
        }

        List<Waypoint> wayPoints = trailBundle.getWayPoints();
        if (waypointIndex < 0 || waypointIndex >= wayPoints.size()) {
            return null;
        }
        Waypoint waypoint = wayPoints.get(waypointIndex);
        if (waypoint.getLatitude() == null || waypoint.getLongitude() == null) {
            return null;
        }

        // Track points without latitude or longitude are dropped first, so every index used below
        // refers to a point that distance can measure; a track with no usable point gives null.
        List<Waypoint> track = new ArrayList<>();
        for (Waypoint point : trailBundle.getTrackPoints()) {
            if (point.getLatitude() != null && point.getLongitude() != null) {
                track.add(point);
            }
        }
        if (track.isEmpty()) {
            return null;
        }

        // The user and the waypoint are each snapped to their nearest track point; the total is
        // the straight leg to the track, the legs along it and the straight leg off it.
        int userIndex = nearestIndex(track, userLocation.getLatitude(), userLocation.getLongitude());
        int waypointTrackIndex = nearestIndex(track, waypoint.getLatitude(), waypoint.getLongitude());

        double metres = distance(userLocation.getLatitude(), userLocation.getLongitude(), track.get(userIndex));
        // The walk goes forwards or backwards along the track, whichever way leads from the user's
        // join point to the waypoint's. For example, userIndex 7 and waypointTrackIndex 3 give
        // step -1 and the legs 7→6, 6→5, 5→4 and 4→3. Equal indices add no legs.
        int step = waypointTrackIndex >= userIndex ? 1 : -1;
        for (int i = userIndex; i != waypointTrackIndex; i += step) {
            Waypoint next = track.get(i + step);
            metres += distance(track.get(i).getLatitude(), track.get(i).getLongitude(), next);
        }
        metres += distance(waypoint.getLatitude(), waypoint.getLongitude(), track.get(waypointTrackIndex));

        return format(context, metres);
    }

    /**
     * A linear scan that keeps the first index with the smallest distance, so ties go to the
     * earlier point. An empty list would return 0, which is why distanceAsString checks for
     * emptiness before calling it.
     */
    private static int nearestIndex(List<Waypoint> track, double latitude, double longitude) {
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < track.size(); i++) {
            double d = distance(latitude, longitude, track.get(i));
            if (d < nearestDistance) {
                nearestDistance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Metres between a raw coordinate and a track point; Location.distanceBetween writes the
     * distance into the first slot of the array.
     */
    private static double distance(double latitude, double longitude, Waypoint point) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, point.getLatitude(), point.getLongitude(), results);
        return results[0];
    }

    /**
     * In miles mode, distances under one mile (1760 yards) are shown in whole yards. For example,
     * 1200 m is about 1312.3 yards, shown as "1312 yards", while 2000 m is about 2187 yards, shown
     * as "1.2 miles". Any other stored value, or none, is metric: whole metres under 1000 m,
     * otherwise kilometres to one decimal place.
     */
    private static String format(Context context, double metres) {
        String units = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), "kilometres");

        if ("miles".equals(units)) {
            double yards = metres / 0.9144;
            if (yards < 1760) {
                return String.format(Locale.getDefault(), "%d yards", Math.round(yards));
            }
            return String.format(Locale.getDefault(), "%.1f miles", yards / 1760);
        }

        if (metres < 1000) {
            return String.format(Locale.getDefault(), "%d metres", Math.round(metres));
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }
}
