/*
 * Reads a trail's metadata (start position, texts, map flag, badge groups, pin names,
 * waypoint-to-place links and optional defined waypoints) and builds its route from trail.kml only
 * when first asked. readMetadata and setDefinedWaypoints set the track to null; the next route
 * getter then runs loadRoute, which parses the KML with an XmlPullParser, putting LineString
 * coordinates into the track and Point placemarks into a side list, and then takes the defined
 * waypoints in place of those points when there are any. Waypoint titles and descriptions are
 * lists kept in step with the waypoints, and the place links use the same waypoint index as key.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A trail, as written by TrailBundleWriter. The track comes from the trail.kml file; the waypoints
 * are the defined waypoints, or the KML's point placemarks when there are none.
 */
public class TrailBundle extends LanbeTroBundle {
    public static final String CONTAINER = "Trails";
    public static final String TYPE = "trail";
    /**
     * Looked up in the contents base folder of the bundle by loadRoute.
     */
    public static final String KML_FILE = "trail.kml";
    public static final String BADGE_FILE = "icon@2x.png";

    private double mLatitude;
    private double mLongitude;
    private String mDescription;
    private String mSummary;
    private String mTimeTaken;
    private String mDistance;
    private boolean mIncludeInDefaultMap = true;
    private String[] mBadgeGroups = new String[0];
    private String mPin;
    private String mMediaLibraryWaypointPinName;
    private String mMediaLibraryTrailStartPinName;
    /**
     * Keys are waypoint indexes parsed from the JSON object's keys; values are place bundle ids.
     */
    private Map<Integer, String> mWaypointPlaceMap = new HashMap<>();
    private List<DefinedWaypoint> mDefinedWaypoints = new ArrayList<>();

    /**
     * Null means the route is not loaded; loadRoute checks only mTrackPoints, so it fills all four
     * route lists together.
     */
    private List<Waypoint> mTrackPoints;
    private List<Waypoint> mWayPoints;
    private List<String> mWaypointTitles;
    private List<String> mWaypointDescriptions;

    public TrailBundle(Context context, String bundleId, String type) {
        super(context, CONTAINER, bundleId, type);
    }

    public TrailBundle(Context context, String bundleId, int version, int order) {
        super(context, CONTAINER, bundleId, TYPE);
        setVersion(version);
        setOrder(order);
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        super.readMetadata(json);

        // Missing values fall back to 0; isLocationAvailable reads 0 for both as no location.
        mLatitude = json.optDouble("latitude", 0);
        mLongitude = json.optDouble("longitude", 0);
        // The description falls back to "" but the summary to null, which is what lets
        // getRouteDescription fall back to the description.
        mDescription = json.optString("description", "");
        mSummary = json.optString("summary", null);
        mTimeTaken = json.optString("timeTaken", null);
        mDistance = json.optString("distance", null);
        mIncludeInDefaultMap = json.optBoolean("onMap", true);
        mBadgeGroups = stringList(json.optJSONArray("badgeGroups")).toArray(new String[0]);
        mPin = json.optString("pin", null);
        mMediaLibraryWaypointPinName = json.optString("mediaLibraryWaypointPinName", null);
        mMediaLibraryTrailStartPinName = json.optString("mediaLibraryTrailStartPinName", null);

        mWaypointPlaceMap = new HashMap<>();
        JSONObject waypointPlaces = json.optJSONObject("waypointPlaces");
        if (waypointPlaces != null) {
            Iterator<String> keys = waypointPlaces.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Integer.parseInt throws NumberFormatException on a non-numeric key, which is not
                // a JSONException. For example {"0": "place-a", "3": "place-b"} links waypoints 0
                // and 3.
                mWaypointPlaceMap.put(Integer.parseInt(key), waypointPlaces.getString(key));
            }
        }

        mDefinedWaypoints = new ArrayList<>();
        JSONArray waypoints = json.optJSONArray("waypoints");
        if (waypoints != null) {
            for (int i = 0; i < waypoints.length(); i++) {
                JSONObject waypointJson = waypoints.getJSONObject(i);
                // Name and summary fall back to "", but getDouble throws when latitude or
                // longitude is missing, failing the whole read.
                DefinedWaypoint waypoint = new DefinedWaypoint(waypointJson.optString("name", ""),
                        waypointJson.optString("summary", ""),
                        waypointJson.getDouble("latitude"), waypointJson.getDouble("longitude"));
                waypoint.setPlaceBundleId(waypointJson.optString("placeBundleId", null));
                mDefinedWaypoints.add(waypoint);
            }
        }

        // Drops any loaded route, so the next route getter reads it again with the new defined
        // waypoints.
        mTrackPoints = null;
        mWayPoints = null;
    }

    /**
     * Reads the track and the waypoints once, from the defined waypoints and the KML file.
     */
    private void loadRoute() {
        // Once the track list exists, even empty, the KML is not read again.
        if (mTrackPoints != null) {
            return;
        }

        // Must be created before parseKml, which adds track points straight into mTrackPoints.
        mTrackPoints = new ArrayList<>();
        mWayPoints = new ArrayList<>();
        mWaypointTitles = new ArrayList<>();
        mWaypointDescriptions = new ArrayList<>();

        // KML points are collected apart because they are used only when no waypoints are defined.
        List<Waypoint> kmlWayPoints = new ArrayList<>();
        List<String> kmlTitles = new ArrayList<>();
        List<String> kmlDescriptions = new ArrayList<>();

        File kmlFile = new File(getContentsBasePath(), KML_FILE);
        // With no file the track and KML points stay empty; a parse error is logged, and points
        // added before it are kept.
        if (kmlFile.exists()) {
            try (InputStream stream = new FileInputStream(kmlFile)) {
                parseKml(stream, kmlWayPoints, kmlTitles, kmlDescriptions);
            } catch (IOException | XmlPullParserException e) {
                Log.e(TrailBundle.class.getName(), "Could not read " + kmlFile, e);
            }
        }

        // For example two defined waypoints give exactly those two waypoints and the KML points
        // are dropped; with none defined, the KML points are used.
        if (mDefinedWaypoints.isEmpty()) {
            mWayPoints.addAll(kmlWayPoints);
            mWaypointTitles.addAll(kmlTitles);
            mWaypointDescriptions.addAll(kmlDescriptions);
        } else {
            for (DefinedWaypoint definedWaypoint : mDefinedWaypoints) {
                mWayPoints.add(waypoint(definedWaypoint.getLatitude(), definedWaypoint.getLongitude()));
                mWaypointTitles.add(definedWaypoint.getName());
                mWaypointDescriptions.add(definedWaypoint.getSummary());
            }
        }
    }

    /**
     * LineString coordinates become the track; Point placemarks become waypoints with their name
     * and description.
     */
    private void parseKml(InputStream stream, List<Waypoint> wayPoints, List<String> titles,
                          List<String> descriptions) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work out the encoding itself.
        parser.setInput(stream, null);

        String name = null;
        String description = null;
        String geometry = null;

        // Only start tags are acted on; the text of name, description and coordinates is read with
        // nextText.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "Placemark":
                    // Reset for each placemark, so a point without its own name or description
                    // gets "" rather than the previous placemark's.
                    name = null;
                    description = null;
                    break;
                case "name":
                    name = parser.nextText();
                    break;
                case "description":
                    description = parser.nextText();
                    break;
                // The last geometry tag seen is kept across placemarks and not reset, so each
                // coordinates block is routed by the most recent Point or LineString start tag.
                case "Point":
                case "LineString":
                    geometry = parser.getName();
                    break;
                case "coordinates":
                    List<Waypoint> points = parseCoordinates(parser.nextText());
                    // Only the first tuple of a Point becomes a waypoint.
                    if ("Point".equals(geometry)) {
                        if (!points.isEmpty()) {
                            wayPoints.add(points.get(0));
                            titles.add(name == null ? "" : name);
                            descriptions.add(description == null ? "" : description);
                        }
                    } else {
                        mTrackPoints.addAll(points);
                    }
                    break;
            }
        }
    }

    /**
     * KML coordinates are "lon,lat[,alt]" tuples separated by whitespace.
     */
    private static List<Waypoint> parseCoordinates(String text) {
        List<Waypoint> points = new ArrayList<>();

        // For example "-1.5,53.8,0 -1.6,53.9" gives two waypoints, (53.8, -1.5) and (53.9, -1.6).
        // Empty text trims to "", splits to one empty tuple and is skipped, giving an empty list.
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            // A tuple without both a longitude and a latitude is skipped.
            if (parts.length < 2) {
                continue;
            }
            try {
                // KML puts longitude first, so parts[1] is the latitude and parts[0] the
                // longitude.
                points.add(waypoint(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
            } catch (NumberFormatException e) {
                Log.e(TrailBundle.class.getName(), "Bad KML coordinate " + tuple);
            }
        }

        return points;
    }

    private static Waypoint waypoint(double latitude, double longitude) {
        Waypoint waypoint = new Waypoint();
        waypoint.setLatitude(latitude);
        waypoint.setLongitude(longitude);
        return waypoint;
    }

    public List<Waypoint> getTrackPoints() {
        loadRoute();
        return mTrackPoints;
    }

    public List<Waypoint> getWayPoints() {
        loadRoute();
        return mWayPoints;
    }

    public String getWaypointTitle(int index) {
        loadRoute();
        // An index out of range gives "" instead of throwing.
        return index >= 0 && index < mWaypointTitles.size() ? mWaypointTitles.get(index) : "";
    }

    public String getWaypointDescription(int index) {
        loadRoute();
        return index >= 0 && index < mWaypointDescriptions.size() ? mWaypointDescriptions.get(index) : "";
    }

    /**
     * Fills [south lat, west lon, north lat, east lon] from the track and the waypoints.
     */
    public void getBoundingBoxForRoute(double[] boundingBox) {
        // A copy, so adding the waypoints does not change the track list itself.
        List<Waypoint> points = new ArrayList<>(getTrackPoints());
        points.addAll(getWayPoints());

        // Zeroed first, so with no usable point the box is all zeros; the caller's array needs at
        // least four entries.
        Arrays.fill(boundingBox, 0);
        boolean first = true;

        for (Waypoint point : points) {
            // Points missing either coordinate are skipped and do not move the box.
            if (point.getLatitude() == null || point.getLongitude() == null) {
                continue;
            }
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();

            // The first point sets both corners; for example (51.0, -1.0) and then (51.5, -0.5)
            // give [51.0, -1.0, 51.5, -0.5].
            if (first) {
                boundingBox[0] = boundingBox[2] = latitude;
                boundingBox[1] = boundingBox[3] = longitude;
                first = false;
            } else {
                boundingBox[0] = Math.min(boundingBox[0], latitude);
                boundingBox[1] = Math.min(boundingBox[1], longitude);
                boundingBox[2] = Math.max(boundingBox[2], latitude);
                boundingBox[3] = Math.max(boundingBox[3], longitude);
            }
        }
    }

    /**
     * The place linked to the waypoint, or null.
     */
    public String getPlaceIdForWaypoint(int index) {
        // Uses the same waypoint index as getWayPoints.
        return mWaypointPlaceMap.get(index);
    }

    /**
     * One entry per waypoint, in order: the linked place id, or "" when the waypoint has none.
     */
    public String[] getPlaceIdsWithLinkedWaypoints() {
        // The length is the larger of the waypoint count and the highest linked index plus one: 3
        // waypoints with links {0: "a", 4: "b"} give ["a", "", "", "", "b"].
        int count = getWayPoints().size();
        for (Integer index : mWaypointPlaceMap.keySet()) {
            count = Math.max(count, index + 1);
        }

        String[] placeIds = new String[count];
        for (int i = 0; i < count; i++) {
            String placeId = mWaypointPlaceMap.get(i);
            placeIds[i] = placeId == null ? "" : placeId;
        }

        return placeIds;
    }

    /**
     * The index of the waypoint linked to the place, or -1.
     */
    public int getWaypointIndexForLinkedPlace(PageBundle place) {
        // First matching index; entries are never null, so a place with a null bundle id gives -1.
        return Arrays.asList(getPlaceIdsWithLinkedWaypoints()).indexOf(place.getBundleId());
    }

    public String getRouteDescription() {
        // The summary when present, otherwise the description.
        return mSummary != null ? mSummary : mDescription;
    }

    /**
     * Gallery images of the trail, sorted by file name.
     */
    public List<File> getImagePaths() {
        List<File> images = new ArrayList<>();
        // Taken from the images folder of getContentsPath, not the contents base folder used for
        // the KML and badge; a missing folder gives an empty list and only regular files are kept.
        File[] files = new File(getContentsPath(), "images").listFiles();

        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    images.add(file);
                }
            }
        }

        return images;
    }

    public File getBadgePath() {
        return new File(getContentsBasePath(), BADGE_FILE);
    }

    public boolean isLocationAvailable() {
        // A trail at exactly latitude 0, longitude 0 counts as having no location.
        return mLatitude != 0 || mLongitude != 0;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getTimeTaken() {
        return mTimeTaken;
    }

    public void setTimeTaken(String timeTaken) {
        mTimeTaken = timeTaken;
    }

    public String getDistance() {
        return mDistance;
    }

    public void setDistance(String distance) {
        mDistance = distance;
    }

    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
        mIncludeInDefaultMap = includeInDefaultMap;
    }

    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public String getMediaLibraryWaypointPinName() {
        return mMediaLibraryWaypointPinName;
    }

    public void setMediaLibraryWaypointPinName(String mediaLibraryWaypointPinName) {
        mMediaLibraryWaypointPinName = mediaLibraryWaypointPinName;
    }

    public String getMediaLibraryTrailStartPinName() {
        return mMediaLibraryTrailStartPinName;
    }

    public void setMediaLibraryTrailStartPinName(String mediaLibraryTrailStartPinName) {
        mMediaLibraryTrailStartPinName = mediaLibraryTrailStartPinName;
    }

    public Map<Integer, String> getWaypointPlaceMap() {
        // Returns the live map, not a copy, so changes made through it change the place links.
        return mWaypointPlaceMap;
    }

    public void setWaypointPlaceMap(Map<Integer, String> waypointPlaceMap) {
        mWaypointPlaceMap = waypointPlaceMap;
    }

    public List<DefinedWaypoint> getDefinedWaypoints() {
        return mDefinedWaypoints;
    }

    public void setDefinedWaypoints(List<DefinedWaypoint> definedWaypoints) {
        mDefinedWaypoints = definedWaypoints;
        // Clearing the track makes the next route getter rebuild the waypoints from this list.
        mTrackPoints = null;
    }
}
