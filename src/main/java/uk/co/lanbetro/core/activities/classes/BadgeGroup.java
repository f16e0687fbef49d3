package uk.co.lanbetro.core.activities.classes;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;

/**
 * A badge group (tag) of places, as written by BadgeBundleWriter. Its image lives in the media
 * library.
 */
public class BadgeGroup {
    private final Context mContext;
    private final String mId;
    private final String mLabel;
    private final String mImageName;
    private final List<String> mPlaceIds;

    public BadgeGroup(Context context, String id, String label, String imageName, List<String> placeIds) {
        mContext = context;
        mId = id;
        mLabel = label;
        mImageName = imageName;
        mPlaceIds = placeIds;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * A new list of the group's places on the device.
     */
    public List<PageBundle> getPlaces() {
        List<PageBundle> places = new ArrayList<>();

        for (String placeId : mPlaceIds) {
            PageBundle place = LanbeTroBundleManager.getBundle(mContext, placeId, PageBundle.CONTAINER, "place", PageBundle.class);
            if (place != null) {
                places.add(place);
            }
        }

        return places;
    }

    public int getNumberOfPlaces() {
        return getPlaces().size();
    }

    /**
     * Absolute path of the badge image in the media library. A name given without an extension
     * matches the library file of that name with any extension.
     */
    public String getBadgeImagePath() {
        PageBundle mediaBundle = MediaLibrary.INSTANCE.getMediaBundle();

        if (mediaBundle == null || mImageName == null) {
            return null;
        }

        File image = mediaBundle.getImagePath(mImageName);

        if (!image.exists() && !mImageName.contains(".")) {
            File[] matches = image.getParentFile().listFiles((dir, name) -> name.startsWith(mImageName + "."));
            if (matches != null && matches.length > 0) {
                image = matches[0];
            }
        }

        return image.getAbsolutePath();
    }
}
