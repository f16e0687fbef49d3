package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by the order the CMS gives them along the route.
 */
public class RouteOrderComparator implements Comparator<PageBundle> {
    @Override
    public int compare(PageBundle a, PageBundle b) {
        return Integer.compare(a.getOrder(), b.getOrder());
    }
}
