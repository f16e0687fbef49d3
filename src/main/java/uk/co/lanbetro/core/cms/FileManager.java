/*
 * File-storage operations used by bundle writers, most taking paths relative to getBasePath;
 * BundleFileManager backs them with disk files and MockFileManager with a map.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

import org.json.JSONObject;

public interface FileManager {

    boolean existsAtPath(String relativePath);

    Date lastModifiedAtPath(String relativePath);

    long sizeAtPath(String relativePath);

    void createDirectory(String relativePath);

    void writeToFile(JSONObject json, String relativePath);

    void writeToFile(String text, String relativePath);

    boolean writeToFile(byte[] bytes, String relativePath);

    String writeToAbsolutePath(byte[] bytes, String absolutePath);

    String[] contentsOfPath(String relativePath);

    void deletePath(String relativePath);

    String getBasePath();
}
