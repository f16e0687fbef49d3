/*
 * Static helpers that read an asset as text or copy it to a file; both stream the asset through
 * one shared chunked copy loop and log failures instead of throwing them.
 */
package uk.co.lanbetro.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies files from the app's assets.
 */
public class AssetReader {
    private static final String TAG = AssetReader.class.getName();

    /**
     * Returns the asset as UTF-8 text, or "" when it can't be read.
     */
    public static String readFileAsString(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decoding happens only after every byte has been collected, so a multi-byte UTF-8
            // character cannot be split at a buffer boundary.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Could not read asset " + fileName, e);
            // An unreadable asset and an empty asset both give "", so callers cannot tell them
            // apart.
            return "";
        }
    }

    public static boolean copyAssetToFile(Context context, String assetName, File destination) {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not copy asset " + assetName, e);
            // This also deletes any file that was already at the destination, even when it was the
            // asset open that failed, so a failed copy never leaves a partial file behind.
            destination.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream; any other count, even zero, is written
        // and the loop carries on.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
