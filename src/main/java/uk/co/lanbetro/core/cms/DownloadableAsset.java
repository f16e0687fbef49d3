/*
 * Describes one remote file to fetch into a bundle: its URL, the relative path it is stored under,
 * its content type and the action to take on it. Optional metadata (resource id, caption, parent,
 * last-updated date, size, path and a media library flag) is set after construction through
 * setters. Both constructors escape spaces in the URL, but setUrl stores its argument unchanged.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DownloadableAsset {

    // What to do with the asset; mAction stays null until setAction is called, as neither
    // constructor sets it.
    public enum ContentAction {
        None, Download, DownloadThenCropToIcon, Delete
    }

    // PageBundleWriter picks out TopGalleryImage assets to build the gallery slider at the top of
    // a page.
    public enum ContentType {
        Image, TopGalleryImage, Audio, Video, KML, Icon, Trail, Page, Document
    }
    
    private ContentAction mAction;
    private ContentType mContentType;
    private String mPath;
    private String mRelativePath;
    private String mUrl;
    private String mResourceId;
    private String mCaption;
    private String mParent;
    private Date mLastUpdated;
    // Boxed Long, so null means the size was never set, which differs from a size of 0.
    private Long mSize;
    private boolean mIsMediaLibraryAsset;

    public DownloadableAsset(String relativePath, String url, ContentType contentType) {
        mRelativePath = relativePath;
        // Only spaces are escaped, e.g. "a b.png" becomes "a%20b.png"; any other character is kept
        // as given.
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType,
                             String resourceId, Date lastUpdated) {

        mRelativePath = relativePath;
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
        mResourceId = resourceId;
        mLastUpdated = lastUpdated;
    }

    // Getters and Setters
    public String getRelativePath() {
        return mRelativePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public Long getSize() {
        return mSize;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public void setUrl(String url) {
        // Unlike the constructors, no space escaping is applied here.
        mUrl = url;
    }

    public ContentAction getAction() {
        return mAction;
    }

    public void setAction(ContentAction action) {
        mAction = action;
    }

    public void setIsMediaLibraryAsset(boolean isMediaLibraryAsset) {
        mIsMediaLibraryAsset = isMediaLibraryAsset;
    }

    public boolean isMediaLibraryAsset() {
        return mIsMediaLibraryAsset;
    }
}
