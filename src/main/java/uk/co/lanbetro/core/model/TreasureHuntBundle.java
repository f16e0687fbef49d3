/*
 * Loads a treasure hunt's instructions, reward id and items from the bundle metadata JSON, and
 * records which items the user has unlocked. Unlock state is kept in private SharedPreferences
 * shared by every hunt, one string set per hunt keyed by bundle id. It therefore outlives
 * re-reading the metadata, and reset() clears only this hunt.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A treasure hunt, as written by TreasureHuntBundleWriter. Unlocked items are kept in
 * SharedPreferences, per hunt.
 */
public class TreasureHuntBundle extends LanbeTroBundle {
    public static final String CONTAINER = "TreasureHunts";
    public static final String TYPE = "hunt";

    private static final String PREFS = "TreasureHunts";

    private String mInstructions;
    private String mRewardId;
    private List<TreasureHuntItem> mItems = new ArrayList<>();

    public TreasureHuntBundle(Context context, String bundleId, String type) {
        super(context, CONTAINER, bundleId, type);
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        super.readMetadata(json);

        mInstructions = json.optString("instructions", null);
        mRewardId = json.optString("rewardId", null);

        // A fresh list on each read, so items from an earlier read are dropped; a missing "items"
        // array leaves the hunt with no items.
        mItems = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // id, image and link are required, and a missing one throws JSONException out of
                // readMetadata; name and beacon fall back to null.
                mItems.add(new TreasureHuntItem(item.getString("id"), item.optString("name", null),
                        item.getString("image"), item.getString("link"), item.optString("beacon", null)));
            }
        }
    }

    public boolean isItemUnlocked(TreasureHuntItem item) {
        return unlockedItemIds().contains(item.getItemId());
    }

    public void unlockItem(TreasureHuntItem item) {
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // adding; adding an id already present leaves it unchanged.
        Set<String> unlocked = new HashSet<>(unlockedItemIds());
        unlocked.add(item.getItemId());
        preferences().edit().putStringSet(prefKey(), unlocked).apply();
    }

    public void reset() {
        preferences().edit().remove(prefKey()).apply();
    }

    private Set<String> unlockedItemIds() {
        return preferences().getStringSet(prefKey(), new HashSet<String>());
    }

    private String prefKey() {
        // For example, bundle "hunt1" is stored under "Unlocked_hunt1" in the TreasureHunts
        // preferences.
        return "Unlocked_" + getBundleId();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getInstructions() {
        return mInstructions;
    }

    public void setInstructions(String instructions) {
        mInstructions = instructions;
    }

    public String getRewardId() {
        return mRewardId;
    }

    public void setRewardId(String rewardId) {
        mRewardId = rewardId;
    }

    public List<TreasureHuntItem> getItems() {
        return mItems;
    }

    public void setItems(List<TreasureHuntItem> items) {
        mItems = items;
    }
}
