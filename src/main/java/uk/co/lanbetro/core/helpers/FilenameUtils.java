package uk.co.lanbetro.core.helpers;

/**
 * File name helpers.
 */
public class FilenameUtils {

    /**
     * The path without the extension of its last segment, e.g. "a/b.c/photo.jpg" gives
     * "a/b.c/photo"; a name without a dot is returned unchanged.
     */
    public static String removeExtention(String path) {
        int dot = path.lastIndexOf('.');
        if (dot == -1 || dot < path.lastIndexOf('/')) {
            return path;
        }
        return path.substring(0, dot);
    }
}
