/*
 * Writes one page or place bundle to storage through the FileManager inherited from BundleWriter.
 * writeBundle builds a folder layout under the bundles root, optionally inside a language folder,
 * writes metadata.json and an index.html built by generateHtml, and returns the created paths
 * keyed by PathType so callers know where assets belong. The HTML starts with a slider of
 * TopGalleryImage assets, then renders each body item in list order.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.PageBundle;

public class PageBundleWriter extends BundleWriter {
    public PageBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(PageBundle bundle, List<BundleBodyItem> items,
                                             List<DownloadableAsset> allAssets) {
        // E.g. bundle id "42" gives "PageBundles/42", using the root from getBundlesRootPath.
        String basePath = String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId());
        String enBasePath;

        // With no language the language paths match the base, e.g. "PageBundles/42"; with "en"
        // they sit under "PageBundles/42/en".
        if (language == null) {
            enBasePath = basePath;
        } else {
            enBasePath = String.format("%s/%s", basePath, language);
        }

        String jsonFilePath = String.format("%s/metadata.json", enBasePath);
        String contentsPath = String.format("%s/contents", enBasePath);
        String audioPath = String.format("%s/audio", contentsPath);
        String imagesPath = String.format("%s/images", contentsPath);
        String videoPath = String.format("%s/video", contentsPath);
        String documentsPath = String.format("%s/documents", contentsPath);
        String indexPath = String.format("%s/index.html", contentsPath);

        // These folders are created before index.html is written into contents.
        for (String path : new String[]{contentsPath, audioPath, imagesPath, videoPath, documentsPath}) {
            createDirectoryIfNeededAtPath(path);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("title", bundle.getTitle());
            // The version is always written as 0.
            json.put("version", 0);
            json.put("type", bundle.isPlace() ? "place" : "page");
            json.put("order", bundle.getOrder());

            if (bundle.getSection() != null) {
                json.put("section", bundle.getSection());
            }

            // addListToMetadata stores the applicable content theme ids under the "tour" key.
            addListToMetadata(bundle.getApplicableContentThemeIds(), "tour", json);

            // Location, badge, pin, beacon and subtitle fields are written only for places; pages
            // get only title, version, type, order, an optional section and the tour list.
            if (bundle.isPlace()) {
                json.put("latitude", bundle.getLatitude());
                json.put("longitude", bundle.getLongitude());
                json.put("triggerRadius", bundle.getTriggerRadius());
                json.put("hasBadge", bundle.hasBadge());
                json.put("onMap", bundle.isIncludeInDefaultMap());
                json.put("pinOnly", bundle.isPinOnly());

                addListToMetadata(Arrays.asList(bundle.getBadgeGroups()), "badgeGroups", json);

                // Pin name
                String pinName = bundle.getPinName();

                // Without an explicit pin name, the first badge group is used, e.g. group "Church"
                // gives "pin_Church", or "pin_generic" when there are no groups.
                if (pinName == null) {
                    if (bundle.getBadgeGroups().length > 0) {
                        pinName = String.format("pin_%s", bundle.getBadgeGroups()[0]);
                    } else {
                        pinName = "pin_generic";
                    }
                }

                // Spaces and apostrophes are removed, then the name is lower-cased, e.g. "pin_St
                // Mary's" becomes "pin_stmarys".
                pinName = pinName.replace(" ", "").replace("'", "");
                pinName = pinName.toLowerCase();
                json.put("pinName", pinName);

                if (bundle.getMediaLibraryPin() != null) {
                    json.put("mediaLibraryPinName", bundle.getMediaLibraryPin());
                }

                if (bundle.getBeaconId() != null) {
                    json.put("beacon", bundle.getBeaconId());
                }
                if (bundle.getSubtitle() != null) {
                    json.put("subtitle", bundle.getSubtitle());
                }
            }
        } catch (JSONException e) {
            // A JSON error only prints a stack trace, so the fields added before it are still
            // written.
            e.printStackTrace();
        }

        getFileManager().writeToFile(json, jsonFilePath);

        String webPage = generateHtml(items, allAssets);

        getFileManager().writeToFile(webPage, indexPath);

        // The map holds neither contentsPath nor indexPath, only the six folder paths.
        Map<PathType, String> paths = new HashMap<>();
        paths.put(PathType.Base, basePath);
        paths.put(PathType.EnBase, enBasePath);
        paths.put(PathType.Audio, audioPath);
        paths.put(PathType.Images, imagesPath);
        paths.put(PathType.Video, videoPath);
        paths.put(PathType.Documents, documentsPath);

        return paths;
    }

    private String generateHtml(List<BundleBodyItem> items, List<DownloadableAsset> allAssets) {
        // The link and the image use the same relative path, so the thumbnail links to the same
        // file.
        final String imageTemplate = "<li><a href='images/%s'><img %s src='images/%s' /></a></li>";

        StringBuilder html = new StringBuilder();
        html.append("<html><head></head><body>");

        List<DownloadableAsset> images = new ArrayList<>();

        for (DownloadableAsset asset : allAssets) {
            if (asset.getContentType() == DownloadableAsset.ContentType.TopGalleryImage) {
                images.add(asset);
            }
        }

        // The slider is emitted only when at least one TopGalleryImage exists, in the order the
        // assets appear in allAssets.
        if (images.size() > 0) {
            html.append("<div class='gallery-slider'><ul>");

            for (DownloadableAsset image : images) {
                String caption = "";
                if (image.getCaption() != null) {
                    // Apostrophes are escaped because the attribute is single-quoted, e.g. caption
                    // "Mary's" gives alt='Mary&apos;s'.
                    caption = String.format("alt='%s'", image.getCaption().replace("'", "&apos;"));
                }

                html.append(String.format(imageTemplate, image.getRelativePath(), caption,
                        image.getRelativePath()));
            }

            html.append("</ul></div>");
        }

        HtmlShortcodeGenerator generator = new HtmlShortcodeGenerator();

        for (BundleBodyItem item : items) {
            // An item's own toHtml output takes precedence; the type switch runs only when it
            // returns null.
            String itemHtml = item.toHtml();

            if (itemHtml != null) {
                html.append(itemHtml);
                continue;
            }

            // Types not handled below add nothing to the page.
            switch (item.getType()) {
                case HTML:
                    // Raw HTML items pass through the shortcode expander before being appended.
                    html.append(generator.expandShortcodes(item.getData()));
                    break;
                case YOUTUBE:
                    String youtube = "<div class='youtube'>" +
                            "<iframe src='https://www.youtube.com/embed/%s' frameborder='0' allowfullscreen></iframe>" +
                            "</div>";
                    // The item data is used as the video id in the embed URL.
                    html.append(String.format(youtube, item.getData()));
                    break;
                case COLLAPSE:
                    String collapse = "<div class='collapsible mceNonEditable'><p class='collapsed-title mceEditable highlight-uneditable'>%s</p><p class='expanded-title mceEditable highlight-uneditable'>%s</p><div class='content mceEditable'>%s</div></div>";
                    // The info entries revealHeader and hideHeader fill the collapsed and expanded
                    // titles, and the item data fills the content block.
                    html.append(String.format(collapse, item.getInfo().get("revealHeader"),
                            item.getInfo().get("hideHeader"), item.getData()));
                    break;
                case IMAGE:
                    String caption = "";
                    if (item.getCaption() != null) {
                        caption = String.format("alt='%s'", item.getCaption().replace("'", "&apos;"));
                    }

                    // A single image item gets its own one-slide gallery slider with the same
                    // markup as the top gallery.
                    html.append(String.format("<div class='gallery-slider'><ul><li><a href='images/%s'><img %s src='images/%s' /></a></li></ul></div>", item.getAsset().getRelativePath(), caption, item.getAsset().getRelativePath()));
                    break;
            }
        }

        html.append("</body></html>");

        return html.toString();
    }

    @Override
    public String getBundlesRootPath() {
        return "PageBundles";
    }
}
