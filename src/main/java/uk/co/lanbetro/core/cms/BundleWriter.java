package uk.co.lanbetro.core.cms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the bundle writers. A bundle lives at root/bundleId, its metadata and files under
 * root/bundleId/language (or directly under the bundle folder when no language is set).
 */
public abstract class BundleWriter {

    /**
     * Folders of a written bundle. The folder is relative to the language folder (EnBase).
     */
    public enum PathType {
        Base(""), EnBase(""), Audio("contents/audio"), Images("contents/images"),
        Video("contents/video"), Documents("contents/documents");

        private final String folder;

        PathType(String folder) {
            this.folder = folder;
        }

        public String getFolder() {
            return folder;
        }
    }

    public String language;

    private final FileManager mFileManager;

    public BundleWriter(FileManager fileManager) {
        mFileManager = fileManager;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }

    protected void createDirectoryIfNeededAtPath(String path) {
        if (!mFileManager.existsAtPath(path)) {
            mFileManager.createDirectory(path);
        }
    }

    protected void addListToMetadata(List<String> list, String key, JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();

        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }

        json.put(key, array);
    }

    /**
     * Creates the folders of a bundle and returns them, in the same layout as PageBundleWriter.
     */
    protected Map<PathType, String> createBundlePaths(String basePath) {
        String enBasePath = language == null ? basePath : String.format("%s/%s", basePath, language);

        Map<PathType, String> paths = new HashMap<>();
        paths.put(PathType.Base, basePath);
        paths.put(PathType.EnBase, enBasePath);

        for (PathType type : new PathType[]{PathType.Audio, PathType.Images, PathType.Video, PathType.Documents}) {
            String path = String.format("%s/%s", enBasePath, type.getFolder());
            createDirectoryIfNeededAtPath(path);
            paths.put(type, path);
        }

        return paths;
    }

    protected void writeMetadata(JSONObject json, Map<PathType, String> paths) {
        mFileManager.writeToFile(json, String.format("%s/metadata.json", paths.get(PathType.EnBase)));
    }

    public abstract String getBundlesRootPath();
}
