package uk.co.lanbetro.core.activities.classes;

import java.util.Comparator;

import uk.co.lanbetro.core.model.PageBundle;

/**
 * Orders places by title, ignoring case; a missing title sorts first.
 */
public class AlphaComparator implements Comparator<PageBundle> {
    @Override
    public int compare(PageBundle a, PageBundle b) {
        String titleA = a.getTitle() != null ? a.getTitle() : "";
        String titleB = b.getTitle() != null ? b.getTitle() : "";
        return titleA.compareToIgnoreCase(titleB);
    }
}
