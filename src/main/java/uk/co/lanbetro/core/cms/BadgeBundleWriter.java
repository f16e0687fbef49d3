/*
 * Builds a single metadata JSON for all badge groups and writes it through the base class into the
 * badges container, with no per-bundle subfolder. For each tag it scans every place, so the work
 * grows with the number of tags times the number of places. If a tag object is malformed, for
 * example missing "tag", the exception is logged and an empty object is written, because type and
 * badgeGroups are only put after the loop.
 */
package uk.co.lanbetro.core.cms;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;

/**
 * Writes the single badge groups bundle: one group per tag, with the ids of the places tagged
 * with it. Badge images are media library files.
 */
public class BadgeBundleWriter extends BundleWriter {
    public BadgeBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    /**
     * @param tags           CMS tags ({tag, icon}), or, when tagsHaveNames is set, {tag, tagName,
     *                       filename} objects that name the group and its image
     */
    public Map<PathType, String> writeBundle(List<PageBundle> places, JSONArray tags, boolean tagsHaveNames) {
        // The container itself is the bundle folder, so every write lands at the same metadata
        // path.
        Map<PathType, String> paths = createBundlePaths(getBundlesRootPath());

        JSONObject json = new JSONObject();
        try {
            JSONArray groups = new JSONArray();

            for (int i = 0; i < tags.length(); i++) {
                JSONObject tagJson = tags.getJSONObject(i);
                String tag = tagJson.getString("tag");

                JSONObject group = new JSONObject();
                group.put("id", tag);

                if (tagsHaveNames) {
                    group.put("label", tagJson.getString("tagName"));
                    group.put("image", tagJson.getString("filename"));
                } else {
                    group.put("label", tag);
                    if (!tagJson.isNull("icon")) {
                        // Here the image name is derived from the tag as badge_ plus the media
                        // library's name for the tag plus .png. An absent or JSON-null icon leaves
                        // the group without an image key.
                        group.put("image", "badge_" + MediaLibrary.INSTANCE.urlStringToName(tag) + ".png");
                    }
                }

                JSONArray placeIds = new JSONArray();
                for (PageBundle place : places) {
                    for (String badgeGroup : place.getBadgeGroups()) {
                        if (tag.equals(badgeGroup)) {
                            placeIds.put(place.getBundleId());
                            // The break stops at the first match, so a place that lists the same
                            // tag twice is added only once.
                            break;
                        }
                    }
                }
                group.put("places", placeIds);

                groups.put(group);
            }

            json.put("type", "badgeGroups");
            json.put("badgeGroups", groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return BadgesBundle.CONTAINER;
    }
}
