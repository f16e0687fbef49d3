/*
 * Serialises a TreasureHuntBundle, with its title, type, instructions, reward id and items, into
 * one JSON object. The object goes to writeMetadata under TreasureHuntBundle.CONTAINER/bundleId,
 * and the path map from createBundlePaths is returned.
 */
package uk.co.lanbetro.core.cms;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.TreasureHuntBundle;
import uk.co.lanbetro.core.model.TreasureHuntItem;

/**
 * Writes a treasure hunt bundle with its items. Item images go into contents/images.
 */
public class TreasureHuntBundleWriter extends BundleWriter {
    public TreasureHuntBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(TreasureHuntBundle bundle) {
        Map<PathType, String> paths = createBundlePaths(String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId()));

        JSONObject json = new JSONObject();
        try {
            json.put("title", bundle.getTitle());
            json.put("type", TreasureHuntBundle.TYPE);
            json.put("instructions", bundle.getInstructions());
            // This holds the reward's id as a plain value; nothing is checked against the reward
            // bundle here.
            json.put("rewardId", bundle.getRewardId());

            JSONArray items = new JSONArray();
            // Items are written in the order getItems returns them.
            for (TreasureHuntItem item : bundle.getItems()) {
                JSONObject itemJson = new JSONObject();
                // The JSON keys differ from the getter names: item id goes to "id", image name to
                // "image" and URL to "link". A reader must use these key names.
                itemJson.put("id", item.getItemId());
                itemJson.put("name", item.getName());
                itemJson.put("image", item.getImageName());
                itemJson.put("link", item.getUrl());
                itemJson.put("beacon", item.getBeacon());
                items.put(itemJson);
            }
            json.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return TreasureHuntBundle.CONTAINER;
    }
}
