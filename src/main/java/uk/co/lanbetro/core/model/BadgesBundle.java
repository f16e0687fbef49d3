/*
 * Reads badge groups from a bundle's metadata JSON, after the base fields, into a list of
 * BadgeGroup objects that can be looked up by id. The list is filled when loadBundle calls
 * readMetadata, and it stays empty until then.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;

/**
 * The single bundle of badge groups, as written by BadgeBundleWriter.
 */
public class BadgesBundle extends LanbeTroBundle {
    public static final String CONTAINER = "BadgeGroups";

    private List<BadgeGroup> mBadgeGroups = new ArrayList<>();

    public BadgesBundle(Context context, String bundleId, String type) {
        super(context, CONTAINER, bundleId, type);
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        super.readMetadata(json);

        // The list is replaced rather than appended to, so a reload does not duplicate groups. A
        // missing "badgeGroups" array leaves it empty.
        mBadgeGroups = new ArrayList<>();
        JSONArray groups = json.optJSONArray("badgeGroups");

        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                // "id" and "label" are required: getString throws if either is missing, and
                // loadBundle then returns false. "image" falls back to null, and a missing
                // "places" array gives an empty list.
                JSONObject group = groups.getJSONObject(i);
                mBadgeGroups.add(new BadgeGroup(mContext, group.getString("id"), group.getString("label"),
                        group.optString("image", null), stringList(group.optJSONArray("places"))));
            }
        }
    }

    public List<BadgeGroup> getBadgeGroups() {
        return mBadgeGroups;
    }

    /**
     * The group with the given id (tag), or null.
     */
    public BadgeGroup getBadgeGroupWithId(String id) {
        // This is a linear search that returns the first group whose id is equal.
        for (BadgeGroup group : mBadgeGroups) {
            if (group.getId().equals(id)) {
                return group;
            }
        }
        return null;
    }
}
