package uk.co.lanbetro.core.model;

/**
 * One item of a treasure hunt. The beacon is the internal id of the beacon that unlocks it, or
 * null when the item needs none.
 */
public class TreasureHuntItem {
    private final String mItemId;
    private final String mName;
    private final String mImageName;
    private final String mUrl;
    private final String mBeacon;

    public TreasureHuntItem(String itemId, String name, String imageName, String url, String beacon) {
        mItemId = itemId;
        mName = name;
        mImageName = imageName;
        mUrl = url;
        mBeacon = beacon;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getName() {
        return mName;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getBeacon() {
        return mBeacon;
    }
}
