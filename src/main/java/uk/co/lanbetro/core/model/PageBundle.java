/*
 * Holds one page or place read from the bundle metadata: position, trigger radius, badge and map
 * flags, badge groups, and pin, media library and beacon names. The type is first set from the
 * constructor argument and set again from the metadata's "type" field, so once the metadata is
 * read it decides. The distance helpers build a Location from the stored coordinates, measure to
 * the caller's location, and format the result in the units stored in the default shared
 * preferences. The second constructor sets version, order and the badge flag directly and leaves
 * the type as a page.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;

/**
 * A page or place, as written by PageBundleWriter.
 */
public class PageBundle extends LanbeTroBundle {
    public static final String CONTAINER = "PageBundles";

    /**
     * Codes held in mType; every type string other than "place", including null, maps to
     * TYPE_PAGE.
     */
    private static final int TYPE_PAGE = 0;
    private static final int TYPE_PLACE = 1;

    private int mType;
    private String mSubtitle;
    private String mDescription;
    private double mLatitude;
    private double mLongitude;
    private double mTriggerRadius;
    private boolean mHasBadge;
    /**
     * True by default, matching readMetadata, which also reads a missing "onMap" as true.
     */
    private boolean mIncludeInDefaultMap = true;
    private boolean mPinOnly;
    /**
     * An empty array rather than null, so callers can loop over it before any metadata is read.
     */
    private String[] mBadgeGroups = new String[0];
    private String mPinName;
    private String mMediaLibraryPin;
    private String mBeaconId;

    public PageBundle(Context context, String bundleId, String type) {
        super(context, CONTAINER, bundleId, type);
        // For example "place" gives TYPE_PLACE, while "page" or null gives TYPE_PAGE.
        mType = "place".equals(type) ? TYPE_PLACE : TYPE_PAGE;
    }

    public PageBundle(Context context, String bundleId, int version, int order, boolean hasBadge) {
        // No type is passed, so mType keeps its default of 0, which is TYPE_PAGE.
        super(context, CONTAINER, bundleId, null);
        setVersion(version);
        setOrder(order);
        mHasBadge = hasBadge;
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        super.readMetadata(json);

        // optString gives "" for a missing key, so metadata with no type makes this a page, even
        // when the constructor was given "place".
        mType = "place".equals(json.optString("type")) ? TYPE_PLACE : TYPE_PAGE;
        // Missing coordinates fall back to 0, so the distance of such a place is measured to
        // latitude 0, longitude 0.
        mLatitude = json.optDouble("latitude", 0);
        mLongitude = json.optDouble("longitude", 0);
        mTriggerRadius = json.optDouble("triggerRadius", 0);
        mHasBadge = json.optBoolean("hasBadge", false);
        mIncludeInDefaultMap = json.optBoolean("onMap", true);
        mPinOnly = json.optBoolean("pinOnly", false);
        List<String> badgeGroups = stringList(json.optJSONArray("badgeGroups"));
        mBadgeGroups = badgeGroups.toArray(new String[0]);
        // With a null fallback, a key missing from the metadata leaves the field null rather than
        // "".
        mPinName = json.optString("pinName", null);
        mMediaLibraryPin = json.optString("mediaLibraryPinName", null);
        mBeaconId = json.optString("beacon", null);
        mSubtitle = json.optString("subtitle", null);
    }

    /**
     * Distance in metres from the location, or -1 when there is no location.
     */
    public double getDistance(Location location) {
        if (location == null) {
            return -1;
        }

        // The provider name is left empty; distanceTo uses only the coordinates.
        Location placeLocation = new Location("");
        placeLocation.setLatitude(mLatitude);
        placeLocation.setLongitude(mLongitude);

        // distanceTo gives metres as a float, widened here to double.
        return location.distanceTo(placeLocation);
    }

    /**
     * Distance in metres from the location, or Double.MAX_VALUE when there is no location.
     */
    public double getDistanceFrom(Location location) {
        // With no location, a caller comparing distances sees this place as farther than any place
        // with a real distance.
        if (location == null) {
            return Double.MAX_VALUE;
        }
        return getDistance(location);
    }

    /**
     * The distance as display text in the units chosen in the settings ("kilometres" or
     * "miles"), or "unknown" when there is no location.
     */
    public String getDistanceString(Context context, Location location) {
        if (location == null) {
            return "unknown";
        }

        double metres = getDistance(location);
        // The preference key is the localised string for "pref_distance_units"; when nothing is
        // stored the units are kilometres.
        String units = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), "kilometres");

        if ("miles".equals(units)) {
            // One yard is 0.9144 m: 1200 m is about 1312.3 yd, giving "1312 yd"; 2000 m is about
            // 2187.2 yd, which is 1760 yd or more, so it becomes 1.24 mi, shown as "1.2 mi".
            double yards = metres / 0.9144;
            if (yards < 1760) {
                // Math.round on a double returns a long, which %d accepts.
                return String.format(Locale.getDefault(), "%d yd", Math.round(yards));
            }
            return String.format(Locale.getDefault(), "%.1f mi", yards / 1760);
        }

        // For example 850.4 m gives "850 m" and 2340 m gives "2.3 km"; the default locale can make
        // the decimal mark a comma.
        if (metres < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public File getBadgePath() {
        // The badge image sits in the contents base folder of the bundle as badge.png.
        return new File(getContentsBasePath(), "badge.png");
    }

    public boolean isPage() {
        return mType == TYPE_PAGE;
    }

    public boolean isPlace() {
        return mType == TYPE_PLACE;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getTriggerRadius() {
        return mTriggerRadius;
    }

    public void setTriggerRadius(double triggerRadius) {
        mTriggerRadius = triggerRadius;
    }

    public boolean hasBadge() {
        return mHasBadge;
    }

    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    /**
     * Reads the same field as isIncludeInDefaultMap.
     */
    public boolean getIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
        mIncludeInDefaultMap = includeInDefaultMap;
    }

    public boolean isPinOnly() {
        return mPinOnly;
    }

    public boolean getPinOnly() {
        return mPinOnly;
    }

    public void setPinOnly(boolean pinOnly) {
        mPinOnly = pinOnly;
    }

    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

    public String getPinName() {
        return mPinName;
    }

    public void setPinName(String pinName) {
        mPinName = pinName;
    }

    public String getMediaLibraryPin() {
        return mMediaLibraryPin;
    }

    public void setMediaLibraryPin(String mediaLibraryPin) {
        mMediaLibraryPin = mediaLibraryPin;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    public void setBeaconId(String beaconId) {
        mBeaconId = beaconId;
    }
}
