/*
 * Reads the link screen's feeds and banner groups from the bundle metadata JSON in readMetadata
 * and holds them in two lists with plain getters and setters. Each metadata read replaces both
 * lists with new ones, so a reload drops whatever an earlier read or a setter left there. A
 * missing "feeds" or "groups" array leaves that list empty, but inside each feed, group or item
 * every key read is required.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.modules.home.Feed;
import uk.co.lanbetro.core.modules.home.HomeScreenGroup;
import uk.co.lanbetro.core.modules.home.HomeScreenItem;

/**
 * The home (link) screen: its feeds and groups of linked banners, as written by
 * LinkScreenBundleWriter. Item image paths are file names in the bundle's images folder.
 */
public class LinkScreenBundle extends LanbeTroBundle {
    /**
     * Container name given to the base constructor; passed as the container to
     * LanbeTroBundleManager.getBundle, it makes the bundle path LinkScreens/<bundleId> under the
     * storage folder.
     */
    public static final String CONTAINER = "LinkScreens";
    /**
     * When a caller passes a non-null type, getBundle returns null unless it equals the bundle's
     * own type.
     */
    public static final String TYPE = "linkscreen";

    private List<Feed> mFeeds = new ArrayList<>();
    private List<HomeScreenGroup> mGroups = new ArrayList<>();

    public LinkScreenBundle(Context context, String bundleId, String type) {
        super(context, CONTAINER, bundleId, type);
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        // The base metadata is read first, before the lists are rebuilt.
        super.readMetadata(json);

        // A new list on each read, so a second load does not append to the feeds of the first.
        mFeeds = new ArrayList<>();
        JSONArray feeds = json.optJSONArray("feeds");
        if (feeds != null) {
            for (int i = 0; i < feeds.length(); i++) {
                // getJSONObject, getString and getInt throw JSONException on a missing or wrongly
                // typed key, so one bad feed fails the whole metadata read instead of being
                // skipped.
                JSONObject feed = feeds.getJSONObject(i);
                mFeeds.add(new Feed(feed.getString("id"), feed.getString("title"), feed.getString("rss10"),
                        feed.getString("rss09"), feed.getString("atom10"), feed.getInt("limit")));
            }
        }

        mGroups = new ArrayList<>();
        JSONArray groups = json.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                JSONArray itemsJson = group.getJSONArray("items");
                // Sized from the JSON array, so each item keeps its position from the metadata.
                HomeScreenItem[] items = new HomeScreenItem[itemsJson.length()];
                for (int j = 0; j < itemsJson.length(); j++) {
                    JSONObject item = itemsJson.getJSONObject(j);
                    items[j] = new HomeScreenItem(item.getString("image"), item.getString("description"), item.getString("link"));
                }
                mGroups.add(new HomeScreenGroup(group.getString("title"), items));
            }
        }
    }

    public List<Feed> getFeeds() {
        return mFeeds;
    }

    /**
     * The given list is stored as it is, with no copy.
     */
    public void setFeeds(List<Feed> feeds) {
        mFeeds = feeds;
    }

    public List<HomeScreenGroup> getGroups() {
        return mGroups;
    }

    public void setGroups(List<HomeScreenGroup> groups) {
        mGroups = groups;
    }
}
