/*
 * Declares two check-in states; no behaviour is attached here.
 */
package uk.co.lanbetro.core.model;

public enum StoreTrailCheckinStatus {
    CHECKED_IN,
    TRAIL_COMPLETE
}
