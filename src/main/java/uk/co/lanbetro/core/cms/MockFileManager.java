/*
 * In-memory FileManager that stores written bytes in a map keyed by the given path and otherwise
 * reports nothing: no file exists, sizes are 0, listings are empty and deletes do nothing. No
 * method reads the map back.
 */
package uk.co.lanbetro.core.cms;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MockFileManager implements FileManager {
    private HashMap<String, byte[]> mStorage;

    public MockFileManager() {
        mStorage = new HashMap<>();
    }

    public boolean existsAtPath(String relativePath) {
        return false;
    }

    public Date lastModifiedAtPath(String relativePath) {
        return null;
    }

    public long sizeAtPath(String relativePath) {
        return 0;
    }

    public void createDirectory(String relativePath) {
    }

    public void writeToFile(JSONObject json, String relativePath) {
        try {
            // Encodes explicitly as UTF-8, unlike BundleFileManager, which uses the default
            // charset.
            byte[] bytes = json.toString().getBytes("utf-8");
            mStorage.put(relativePath, bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void writeToFile(String text, String relativePath) {
        try {
            byte[] bytes = text.getBytes("utf-8");
            mStorage.put(relativePath, bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean writeToFile(byte[] bytes, String relativePath) {
        // A later write to the same path replaces the bytes stored under it.
        mStorage.put(relativePath, bytes);
        return true;
    }

    public String writeToAbsolutePath(byte[] bytes, String absolutePath) {
        mStorage.put(absolutePath, bytes);

        return "";
    }

    public String[] contentsOfPath(String relativePath) {
        return new String[0];
    }

    public void deletePath(String path) {

    }

    @Override
    public String getBasePath() {
        // No base path exists for in-memory storage, so callers get null.
        return null;
    }

}
