/*
 * Wraps a private SharedPreferences file holding one-off UI flags, the server date of the stored
 * content and the set of sections fetched by partial sync. No values are cached in the object.
 * Each getter reads preferences directly with a default: false, the epoch or an empty set. Each
 * setter writes its value with apply(), which commits asynchronously.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * App-wide flags and dates kept in SharedPreferences.
 */
public class AppPreferences {
    private static final String PREFS = "AppPreferences";
    private static final String PREF_LAST_UPDATED_ON_SERVER = "LastUpdatedOnServer";
    private static final String PREF_TREASURE_HUNT_INTRO_SHOWN = "TreasureHuntIntroShown";
    private static final String PREF_MAP_KEY_SHOWN = "MapKeyShown";
    private static final String PREF_LOCATION_DENIED_ALERT_SHOWN = "LocationDeniedAlertShown";
    private static final String PREF_PARTIAL_SYNC_SECTIONS = "PartialSyncSections";

    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The server date of the content on the device; the epoch when none was stored.
     */
    public Date getLastUpdatedOnServer() {
        return new Date(mPreferences.getLong(PREF_LAST_UPDATED_ON_SERVER, 0));
    }

    public void setLastUpdatedOnServer(Date date) {
        // The date is stored as milliseconds since the epoch, the same form the getter rebuilds it
        // from.
        mPreferences.edit().putLong(PREF_LAST_UPDATED_ON_SERVER, date.getTime()).apply();
    }

    public boolean isTreasureHuntIntroShown() {
        // A false default means each of these flags reads as not shown until its setter has stored
        // true.
        return mPreferences.getBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, false);
    }

    public void setTreasureHuntIntroShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_TREASURE_HUNT_INTRO_SHOWN, shown).apply();
    }

    public boolean isMapKeyShown() {
        return mPreferences.getBoolean(PREF_MAP_KEY_SHOWN, false);
    }

    public void setMapKeyShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_MAP_KEY_SHOWN, shown).apply();
    }

    public boolean isLocationDeniedAlertShown() {
        return mPreferences.getBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, false);
    }

    public void setLocationDeniedAlertShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, shown).apply();
    }

    /**
     * Ids of the sections whose resources partial sync has downloaded.
     */
    public Set<String> getPartialSyncSections() {
        // The returned set is a copy. Callers may change it freely without altering the set that
        // SharedPreferences itself holds.
        return new HashSet<>(mPreferences.getStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<String>()));
    }

    public void setPartialSyncSections(Set<String> sections) {
        // Copying before storing keeps later changes to the caller's set from affecting the stored
        // value.
        mPreferences.edit().putStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<>(sections)).apply();
    }
}
