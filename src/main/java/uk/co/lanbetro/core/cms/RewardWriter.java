/*
 * Serialises a list of rewards into one bundle under the rewards container, using a bundle id
 * taken from the theme rather than one per reward. writeBundle gets the path map from
 * createBundlePaths for container/bundleId and builds a JSON object with the bundle type and one
 * object per reward. It hands the JSON and paths to writeMetadata and returns the same path map.
 */
package uk.co.lanbetro.core.cms;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Writes all rewards as the one reward bundle named by the theme's modules.rewards.bundle, which
 * is the id the screens read it by. Reward images go into contents/images.
 */
public class RewardWriter extends BundleWriter {
    public RewardWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(List<Reward> rewards) {
        // The id is read from the theme on every call, so repeated calls target the same folder.
        String bundleId = Theme.getInstance().getString("modules.rewards.bundle");
        Map<PathType, String> paths = createBundlePaths(String.format("%s/%s", getBundlesRootPath(), bundleId));

        JSONObject json = new JSONObject();
        try {
            // The type comes from RewardBundle's companion, the same model class whose container
            // is used for the path.
            json.put("type", RewardBundle.Companion.getTYPE());

            JSONArray rewardsJson = new JSONArray();
            // List order is kept in the array, and an empty list still writes an empty "rewards"
            // array.
            for (Reward reward : rewards) {
                JSONObject rewardJson = new JSONObject();
                rewardJson.put("rewardId", reward.getRewardId());
                rewardJson.put("name", reward.getName());
                rewardJson.put("linkedTrailBundleId", reward.getLinkedTrailBundleId());
                rewardJson.put("image", reward.getImage());
                rewardJson.put("displayCode", reward.getDisplayCode());
                rewardJson.put("description", reward.getDescription());
                // Usage and the validity dates go out in the string forms from the model's
                // ...String getters, not as numbers or dates.
                rewardJson.put("usage", reward.getUsageString());
                rewardJson.put("validFrom", reward.getValidFromString());
                rewardJson.put("validTo", reward.getValidToString());
                rewardJson.put("customAwarder", reward.isCustomAwarder());
                rewardsJson.put(rewardJson);
            }
            json.put("rewards", rewardsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return RewardBundle.Companion.getCONTAINER();
    }
}
