/*
 * Implements FileManager on the device file system, resolving relative paths against a base
 * directory fixed at construction. Queries on missing files return neutral values (a null date,
 * size 0, an empty listing) instead of throwing. The JSON and text writers funnel into the byte
 * writer, and deletePath removes a directory tree depth first.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BundleFileManager implements FileManager {
    private final String mBasePath;
    private final Context mContext;

    @SuppressWarnings("SameParameterValue")
    public BundleFileManager(Context context, String basePath) {
        mBasePath = basePath;
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // is not held by the manager.
        mContext = context.getApplicationContext();
    }

    public boolean existsAtPath(String relativePath) {
        return new File(mBasePath, relativePath).exists();
    }

    public Date lastModifiedAtPath(String relativePath) {
        File file = new File(mBasePath, relativePath);

        if (file.exists()) {
            return new Date(file.lastModified());
        }

        // Null signals that no file exists at the path.
        return null;
    }

    public long sizeAtPath(String relativePath) {
        File file = new File(mBasePath, relativePath);

        if (file.exists()) {
            return file.length();
        }

        // 0 is returned both for a missing file and for an empty one, so callers cannot tell them
        // apart by size.
        return 0;
    }

    public void createDirectory(String relativePath) {
        // mkdirs also creates any missing parent folders; its boolean result is ignored.
        new File(mBasePath, relativePath).mkdirs();
    }

    public void writeToFile(JSONObject json, String relativePath) {
        writeToFile(json.toString(), relativePath);
    }

    public void writeToFile(String text, String relativePath) {
        // getBytes here uses the platform default charset.
        writeToFile(text.getBytes(), relativePath);
    }

    public boolean writeToFile(byte[] bytes, String relativePath) {
        File file;

        // A path starting with "/" bypasses the base path: "/tmp/a.bin" is used as given, while
        // "img/a.png" becomes base/img/a.png.
        if (!relativePath.startsWith("/")) {
            file = new File(mBasePath, relativePath);
        } else {
            file = new File(relativePath);
        }

        // Returns false when the file could not be written in full.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String writeToAbsolutePath(byte[] bytes, String absolutePath) {
        File file = new File(absolutePath);

        // A file that could not be written in full gives null instead of its path.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (IOException e) {
            return null;
        }

        return file.getAbsolutePath();
    }

    public String[] contentsOfPath(String relativePath) {
        File file = new File(mBasePath, relativePath);

        List<String> files = new ArrayList<>();

        // list() returns null when the path is not a directory or cannot be read, which yields an
        // empty array.
        if (file.list() != null) {
            for (String name : file.list()) {
                // Each entry keeps the requested prefix, e.g. listing "audio" that holds x.mp3
                // gives "audio/x.mp3".
                files.add(String.format("%s/%s", relativePath, name));
            }
        }

        return files.toArray(new String[0]);
    }

    public void deletePath(String path) {
        delete(new File(mBasePath, path));
    }

    private void delete(File f) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }

        f.delete();
    }

    @Override
    public String getBasePath() {
        return mBasePath;
    }

}
