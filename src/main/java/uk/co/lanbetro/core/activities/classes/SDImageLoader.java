package uk.co.lanbetro.core.activities.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes image files from device storage off the main thread and sets them on an ImageView.
 */
public class SDImageLoader {

    /**
     * Does nothing for a null path; an unreadable file leaves the view unchanged.
     */
    public void load(final String filePath, final ImageView imageView) {
        if (filePath == null) {
            return;
        }

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return BitmapFactory.decodeFile(filePath);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
