// Stand-in for gpxparser's Waypoint: one track point or waypoint of a trail.
package org.alternativevision.gpx.beans;

public class Waypoint {

    private Double latitude;
    private Double longitude;

    /** Null when the point has no latitude. */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /** Null when the point has no longitude. */
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
