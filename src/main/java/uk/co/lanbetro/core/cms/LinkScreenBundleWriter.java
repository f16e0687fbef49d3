/*
 * Turns a link-screen bundle object into metadata JSON in that bundle's own folder under the link
 * screen container, letting the base class create the media folders first. Feeds are written field
 * by field. Groups are written as a title plus their items, each item keeping its image path,
 * description and link string, and both arrays keep the source order. The returned folder map's
 * Images entry is the banner images' folder.
 */
package uk.co.lanbetro.core.cms;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.LinkScreenBundle;
import uk.co.lanbetro.core.modules.home.Feed;
import uk.co.lanbetro.core.modules.home.HomeScreenGroup;
import uk.co.lanbetro.core.modules.home.HomeScreenItem;

/**
 * Writes the link (home) screen bundle: its title, feeds and groups of banner items. The banner
 * images go into contents/images.
 */
public class LinkScreenBundleWriter extends BundleWriter {
    public LinkScreenBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(LinkScreenBundle bundle) {
        // For example, bundle id home gives container/home, and when a language is set the
        // metadata goes one level deeper, in container/home/language.
        Map<PathType, String> paths = createBundlePaths(String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId()));

        JSONObject json = new JSONObject();
        try {
            json.put("title", bundle.getTitle());
            json.put("type", LinkScreenBundle.TYPE);

            JSONArray feeds = new JSONArray();
            for (Feed feed : bundle.getFeeds()) {
                JSONObject feedJson = new JSONObject();
                feedJson.put("id", feed.getId());
                // org.json drops a key whose value is null, so a feed lacking a title or any of
                // the three feed URLs simply has no such key.
                feedJson.put("title", feed.getTitle());
                feedJson.put("rss10", feed.getRss10());
                feedJson.put("rss09", feed.getRss09());
                feedJson.put("atom10", feed.getAtom10());
                feedJson.put("limit", feed.getLimit());
                feeds.put(feedJson);
            }
            json.put("feeds", feeds);

            JSONArray groups = new JSONArray();
            for (HomeScreenGroup group : bundle.getGroups()) {
                JSONArray items = new JSONArray();
                for (HomeScreenItem item : group.getItems()) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("image", item.getImagePath());
                    itemJson.put("description", item.getDescription());
                    itemJson.put("link", item.getUriString());
                    items.put(itemJson);
                }

                JSONObject groupJson = new JSONObject();
                groupJson.put("title", group.getTitle());
                groupJson.put("items", items);
                groups.put(groupJson);
            }
            json.put("groups", groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        writeMetadata(json, paths);

        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return LinkScreenBundle.CONTAINER;
    }
}
