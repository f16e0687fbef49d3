/*
 * Locates a bundle's folder in app storage, picks the language folder that holds metadata.json,
 * and parses that file into the fields all bundles share. Loading goes loadBundle, then
 * getContentsBasePath, getPathToBundle, readFile and readMetadata; subclasses override
 * readMetadata, call super first, then read their own keys. The bundle folder is cached until
 * setBundleId clears it. The language folder is chosen again on every call from Localiser's
 * current language, so a language change redirects later reads.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Base of the bundles the writers in cms/ store on the device: container/bundleId holds one
 * folder per language with metadata.json and a contents folder.
 */
public class LanbeTroBundle {
    public static final String METADATA_FILE = "metadata.json";

    /**
     * Protected so subclasses can build context-dependent models, as BadgesBundle does for
     * BadgeGroup.
     */
    protected final Context mContext;
    private final String mContainer;
    private String mBundleId;
    private String mBundleType;
    /**
     * Lazily computed and cached by getPathToBundle; setBundleId resets it to null.
     */
    private File mPathToBundle;
    private String mTitle;
    private String mSection;
    private int mVersion;
    private int mOrder;
    private List<String> mApplicableContentThemeIds = new ArrayList<>();

    protected LanbeTroBundle(Context context, String container, String bundleId, String bundleType) {
        mContext = context;
        mContainer = container;
        mBundleId = bundleId;
        mBundleType = bundleType;
    }

    /**
     * Reads metadata.json back into this bundle. Returns false when it is missing or unreadable.
     */
    public boolean loadBundle() {
        // The folder is resolved at call time, so the current language decides which metadata.json
        // is read.
        File metadataFile = new File(getContentsBasePath(), METADATA_FILE);

        if (!metadataFile.exists()) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(readFile(metadataFile));
            // readMetadata is overridden by subclasses, so their fields load here too. If a
            // subclass throws on a required key, the method returns false, but the fields already
            // assigned keep their new values.
            readMetadata(json);
            return true;
        } catch (IOException | JSONException e) {
            Log.e(LanbeTroBundle.class.getName(), "Could not load bundle " + metadataFile, e);
            return false;
        }
    }

    protected void readMetadata(JSONObject json) throws JSONException {
        mTitle = json.optString("title", null);
        // The type given to the constructor is the fallback when the metadata has no "type" key.
        mBundleType = json.optString("type", mBundleType);
        // A missing version or order reads as 0.
        mVersion = json.optInt("version", 0);
        mOrder = json.optInt("order", 0);
        mSection = json.optString("section", null);
        // An absent "tour" array gives an empty list, so the list is never null after a load.
        mApplicableContentThemeIds = stringList(json.optJSONArray("tour"));
    }

    protected static List<String> stringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }

        return list;
    }

    private static String readFile(File file) throws IOException {
        // The buffer is sized from the file length, so the whole file is decoded in one pass.
        byte[] bytes = new byte[(int) file.length()];

        try (FileInputStream stream = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream reports its end with -1.
            while (read < bytes.length) {
                int count = stream.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }

        // The metadata is decoded as UTF-8.
        return new String(bytes, "UTF-8");
    }

    /**
     * The bundle folder, e.g. files/PageBundles/place12.
     */
    public File getPathToBundle() {
        if (mPathToBundle == null) {
            // A null bundle id gives the container folder itself. Otherwise, for example,
            // container PageBundles and id place12 give <storage dir>/PageBundles/place12.
            mPathToBundle = new File(StorageManager.INSTANCE.getDir(mContext), mBundleId == null ? mContainer : mContainer + "/" + mBundleId);
        }
        return mPathToBundle;
    }

    public void setPathToBundle(File pathToBundle) {
        // An explicit path overrides the computed one until setBundleId clears it.
        mPathToBundle = pathToBundle;
    }

    /**
     * The folder holding metadata.json: the current language's folder, else English, else the
     * bundle folder itself.
     */
    public File getContentsBasePath() {
        File base = getPathToBundle();
        String language = Localiser.INSTANCE.getCurrentLanguage();

        // With current language "fr" this tries base/fr, then base/en, returning the first folder
        // that contains metadata.json.
        for (String folder : new String[]{language, "en"}) {
            File languageFolder = new File(base, folder);
            if (new File(languageFolder, METADATA_FILE).exists()) {
                return languageFolder;
            }
        }

        // The bundle folder itself is the third choice, for bundles stored without language
        // folders.
        if (new File(base, METADATA_FILE).exists()) {
            return base;
        }

        // When no metadata.json exists anywhere, the current language's folder is returned, and
        // loadBundle then returns false for the missing file.
        return new File(base, language);
    }

    public File getContentsPath() {
        return new File(getContentsBasePath(), "contents");
    }

    public File getImagePath(String name) {
        // The name is appended as path text, e.g. "pin.png" gives <base>/contents/images/pin.png.
        return new File(getContentsPath(), "images/" + name);
    }

    public String getBundleId() {
        return mBundleId;
    }

    public void setBundleId(String bundleId) {
        mBundleId = bundleId;
        // Clearing the cache makes the next getPathToBundle rebuild the path with the new id.
        mPathToBundle = null;
    }

    public String getBundleType() {
        return mBundleType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSection() {
        return mSection;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public int getVersion() {
        return mVersion;
    }

    protected void setVersion(int version) {
        mVersion = version;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public List<String> getApplicableContentThemeIds() {
        return mApplicableContentThemeIds;
    }

    public void setApplicableContentThemeIds(List<String> applicableContentThemeIds) {
        // The list is stored as given and is not copied.
        mApplicableContentThemeIds = applicableContentThemeIds;
    }
}
