/*
 * Plain holder for one reward, made with the no-argument constructor and then filled by setters;
 * RewardBundle.readMetadata builds one for each entry of its "rewards" array. Fields start as null
 * and false, and the usage text and the valid-from and valid-to values stay raw strings with no
 * parsing here.
 */
package uk.co.lanbetro.core.model;

/**
 * One reward of the reward bundle, as written by RewardWriter.
 */
public class Reward {
    /**
     * Required in the metadata, since RewardBundle reads it with getString; it is also the id
     * RewardBundle.makeRewardAvailable adds to the stored set.
     */
    private String mRewardId;
    private String mName;
    /**
     * rewardForTrail compares this for equality with a trail's bundle id to find the reward for
     * that trail.
     */
    private String mLinkedTrailBundleId;
    private String mImage;
    private String mDisplayCode;
    private String mDescription;
    private String mUsageString;
    /**
     * Kept as the text from the metadata; nothing here turns either validity value into a date.
     */
    private String mValidFromString;
    private String mValidToString;
    /**
     * False when the metadata has no "customAwarder" value.
     */
    private boolean mCustomAwarder;

    public Reward() {
    }

    public String getRewardId() {
        return mRewardId;
    }

    public void setRewardId(String rewardId) {
        mRewardId = rewardId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLinkedTrailBundleId() {
        return mLinkedTrailBundleId;
    }

    public void setLinkedTrailBundleId(String linkedTrailBundleId) {
        mLinkedTrailBundleId = linkedTrailBundleId;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getDisplayCode() {
        return mDisplayCode;
    }

    public void setDisplayCode(String displayCode) {
        mDisplayCode = displayCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUsageString() {
        return mUsageString;
    }

    public void setUsageString(String usageString) {
        mUsageString = usageString;
    }

    public String getValidFromString() {
        return mValidFromString;
    }

    public void setValidFromString(String validFromString) {
        mValidFromString = validFromString;
    }

    public String getValidToString() {
        return mValidToString;
    }

    public void setValidToString(String validToString) {
        mValidToString = validToString;
    }

    public boolean isCustomAwarder() {
        return mCustomAwarder;
    }

    public void setCustomAwarder(boolean customAwarder) {
        mCustomAwarder = customAwarder;
    }
}
