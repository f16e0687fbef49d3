/*
 * Serialises a TrailBundle into one JSON object under TrailBundle.CONTAINER/bundleId and passes it
 * to writeMetadata with the paths from createBundlePaths. The keys title, version, type, order,
 * section and tour are the ones LanbeTroBundle.readMetadata reads back. The rest describe the
 * trail itself: its position, text, map flags, badge groups, pin names, the waypoint-to-place map
 * and CMS-defined waypoints.
 */
package uk.co.lanbetro.core.cms;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Writes a trail bundle's metadata.json. Its kml file and icon go into the language folder, its
 * gallery into contents/images.
 */
public class TrailBundleWriter extends BundleWriter {
    public TrailBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(TrailBundle bundle) {
        Map<PathType, String> paths = createBundlePaths(String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId()));

        JSONObject json = new JSONObject();
        try {
            json.put("title", bundle.getTitle());
            json.put("version", bundle.getVersion());
            json.put("type", TrailBundle.TYPE);
            json.put("order", bundle.getOrder());

            // Section is left out when null, and the reader's optString with a null fallback then
            // gives null again.
            if (bundle.getSection() != null) {
                json.put("section", bundle.getSection());
            }

            // The "tour" key is what LanbeTroBundle.readMetadata turns back into the applicable
            // content theme ids.
            addListToMetadata(bundle.getApplicableContentThemeIds(), "tour", json);

            json.put("latitude", bundle.getLatitude());
            json.put("longitude", bundle.getLongitude());
            json.put("description", bundle.getDescription());
            json.put("summary", bundle.getSummary());
            json.put("timeTaken", bundle.getTimeTaken());
            json.put("distance", bundle.getDistance());
            json.put("onMap", bundle.isIncludeInDefaultMap());
            // The badge group array is wrapped as a list so the same addListToMetadata helper can
            // be used.
            addListToMetadata(Arrays.asList(bundle.getBadgeGroups()), "badgeGroups", json);
            json.put("pin", bundle.getPin());
            json.put("mediaLibraryWaypointPinName", bundle.getMediaLibraryWaypointPinName());
            json.put("mediaLibraryTrailStartPinName", bundle.getMediaLibraryTrailStartPinName());

            JSONObject waypointPlaces = new JSONObject();
            // JSON object keys must be strings, so integer waypoint numbers become decimal text,
            // e.g. 3 becomes "3". A null map still writes an empty object, so "waypointPlaces" is
            // always present.
            if (bundle.getWaypointPlaceMap() != null) {
                for (Map.Entry<Integer, String> entry : bundle.getWaypointPlaceMap().entrySet()) {
                    waypointPlaces.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            json.put("waypointPlaces", waypointPlaces);

            JSONArray waypoints = new JSONArray();
            // A null list writes an empty array, so "waypoints" is always present.
            if (bundle.getDefinedWaypoints() != null) {
                for (DefinedWaypoint waypoint : bundle.getDefinedWaypoints()) {
                    JSONObject waypointJson = new JSONObject();
                    waypointJson.put("name", waypoint.getName());
                    waypointJson.put("summary", waypoint.getSummary());
                    waypointJson.put("latitude", waypoint.getLatitude());
                    waypointJson.put("longitude", waypoint.getLongitude());
                    // The place bundle id is set separately and may be null; JSONObject.put with a
                    // null value leaves the key out of that waypoint.
                    waypointJson.put("placeBundleId", waypoint.getPlaceBundleId());
                    waypoints.put(waypointJson);
                }
            }
            json.put("waypoints", waypoints);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return TrailBundle.CONTAINER;
    }
}
