/*
 * Turns a ContentThemeBundle into a JSON object of title, type, description, subtitle and image,
 * passes it to writeMetadata for the ContentThemes/bundleId paths, and returns those paths.
 */
package uk.co.lanbetro.core.cms;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.ContentThemeBundle;

/**
 * Writes a content theme (tour) bundle. Its image goes into contents/images.
 */
public class TourBundleWriter extends BundleWriter {
    public TourBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(ContentThemeBundle bundle) {
        Map<PathType, String> paths = createBundlePaths(String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId()));

        JSONObject json = new JSONObject();
        try {
            json.put("title", bundle.getTitle());
            // ContentThemeBundle.TYPE is "theme"; LanbeTroBundle.readMetadata reads this "type"
            // key back, and it then overrides the type given to the constructor.
            json.put("type", ContentThemeBundle.TYPE);
            json.put("description", bundle.getDescription());
            json.put("subtitle", bundle.getSubtitle());
            json.put("image", bundle.getImage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return ContentThemeBundle.CONTAINER;
    }
}
