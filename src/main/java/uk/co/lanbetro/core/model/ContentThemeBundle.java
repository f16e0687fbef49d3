/*
 * Holds a content theme's description, subtitle and image on top of the base bundle fields.
 * readMetadata fills them after super.readMetadata has read the common keys. The setters let a
 * theme be built in code, for example before TourBundleWriter writes it.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content theme (tour), as written by TourBundleWriter. The image is a file name in the bundle's
 * images folder.
 */
public class ContentThemeBundle extends LanbeTroBundle {
    public static final String CONTAINER = "ContentThemes";
    public static final String TYPE = "theme";

    private String mDescription;
    private String mSubtitle;
    private String mImage;

    public ContentThemeBundle(Context context, String bundleId, String type) {
        // The type passed here is only a default; a "type" key in the metadata replaces it when
        // loaded.
        super(context, CONTAINER, bundleId, type);
    }

    @Override
    protected void readMetadata(JSONObject json) throws JSONException {
        super.readMetadata(json);

        // A null fallback makes absent keys give null rather than an empty string.
        mDescription = json.optString("description", null);
        mSubtitle = json.optString("subtitle", null);
        mImage = json.optString("image", null);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }
}
