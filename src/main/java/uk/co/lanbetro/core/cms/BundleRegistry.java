package uk.co.lanbetro.core.cms;

import java.util.Date;

/**
 * Records which bundle versions are on the device and when the content was last updated.
 */
public interface BundleRegistry {

    void load();

    void save();

    /**
     * True when the id is unknown or was registered with another version.
     */
    boolean hasBundleChanged(String bundleId, String version);

    void registerBundle(String bundleId, String version);

    /**
     * True when the id was never registered.
     */
    boolean isBundleNew(String bundleId);

    /**
     * True when the date is after the stored last-modified date, or none is stored.
     */
    boolean isUpdateRequired(Date lastModified);

    void updateLastModifiedDate(Date lastModified);
}
