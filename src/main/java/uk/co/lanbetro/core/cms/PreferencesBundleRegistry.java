/*
 * Tracks which content bundles the device already holds and when the content was last modified,
 * keeping both in memory and persisting them to a private SharedPreferences file. Callers call
 * load() first to fill the map and date from storage, then query with hasBundleChanged,
 * isBundleNew and isUpdateRequired. Changes are recorded with registerBundle and
 * updateLastModifiedDate, and save() writes them back. The versions map is stored as a single JSON
 * object string keyed by bundle id.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BundleRegistry kept in SharedPreferences: the last-modified date and a map of bundle id to
 * version. Changes are held in memory until save().
 */
public class PreferencesBundleRegistry implements BundleRegistry {
    private static final String PREFS = "BundleRegistry";
    private static final String PREF_LAST_MODIFIED = "LastModified";
    private static final String PREF_VERSIONS = "Versions";

    private final SharedPreferences mPreferences;
    private final Map<String, String> mVersions = new HashMap<>();
    private Date mLastModified;

    public PreferencesBundleRegistry(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void load() {
        mVersions.clear();
        // A missing key gives null rather than the epoch, so isUpdateRequired reports that an
        // update is needed for a registry that was never saved.
        mLastModified = mPreferences.contains(PREF_LAST_MODIFIED) ? new Date(mPreferences.getLong(PREF_LAST_MODIFIED, 0)) : null;

        try {
            // The "{}" default gives an empty map on first run; if parsing fails, only the keys
            // read before the failure stay in the cleared map.
            JSONObject json = new JSONObject(mPreferences.getString(PREF_VERSIONS, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mVersions.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save() {
        SharedPreferences.Editor editor = mPreferences.edit();

        // A null date is simply not written, so the previously stored date stays in preferences.
        if (mLastModified != null) {
            editor.putLong(PREF_LAST_MODIFIED, mLastModified.getTime());
        }
        // Each save rewrites the whole version map as one JSON string.
        editor.putString(PREF_VERSIONS, new JSONObject(mVersions).toString());
        editor.apply();
    }

    @Override
    public boolean hasBundleChanged(String bundleId, String version) {
        String registered = mVersions.get(bundleId);
        // An unknown id counts as changed, and versions compare as exact strings, so "1.0" and "1"
        // differ.
        return registered == null || !registered.equals(version);
    }

    @Override
    public void registerBundle(String bundleId, String version) {
        mVersions.put(bundleId, version);
    }

    @Override
    public boolean isBundleNew(String bundleId) {
        return !mVersions.containsKey(bundleId);
    }

    @Override
    public boolean isUpdateRequired(Date lastModified) {
        // The comparison is strictly after: with a stored 10:00, a date of 10:00 gives false and
        // 10:01 gives true.
        return mLastModified == null || lastModified.after(mLastModified);
    }

    @Override
    public void updateLastModifiedDate(Date lastModified) {
        mLastModified = lastModified;
    }

    public Date getLastModifiedDate() {
        return mLastModified;
    }
}
