package uk.co.lanbetro.core.activities.classes;

import android.location.Location;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places nearest first from the given location. With no location every place is equally
 * far, so the order is kept.
 */
public class DistanceComparator implements Comparator<PageBundle> {
    private final Location mLocation;

    public DistanceComparator(Location location) {
        mLocation = location;
    }

    @Override
    public int compare(PageBundle a, PageBundle b) {
        return Double.compare(a.getDistanceFrom(mLocation), b.getDistanceFrom(mLocation));
    }
}
