/*
 * Value holder for a named point with a summary and coordinates. Everything is fixed at
 * construction except the place bundle id, which is set afterwards and may stay null.
 * TrailBundleWriter writes each field into the trail's waypoints array.
 */
package uk.co.lanbetro.core.model;

/**
 * A trail waypoint given by the CMS rather than by the trail's KML file.
 */
public class DefinedWaypoint {
    private final String mName;
    private final String mSummary;
    private final double mLatitude;
    private final double mLongitude;
    /**
     * This field is not final and is null until setPlaceBundleId is called; TrailBundleWriter then
     * leaves the key out of the waypoint JSON.
     */
    private String mPlaceBundleId;

    public DefinedWaypoint(String name, String summary, double latitude, double longitude) {
        mName = name;
        mSummary = summary;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getName() {
        return mName;
    }

    public String getSummary() {
        return mSummary;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getPlaceBundleId() {
        return mPlaceBundleId;
    }

    public void setPlaceBundleId(String placeBundleId) {
        mPlaceBundleId = placeBundleId;
    }
}
