package uk.co.lanbetro.core.modules.richcontent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Shows one image file from the content storage full screen (extra INTENT_EXTRA_ASSET_IMAGE, an
 * absolute path).
 */
public class ImageViewActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_ASSET_IMAGE = "INTENT_EXTRA_ASSET_IMAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(decodeForScreen(this, getIntent().getStringExtra(INTENT_EXTRA_ASSET_IMAGE)));
        setContentView(imageView);
    }

    /**
     * Decodes the file scaled down by a power of two so that it is not much larger than the
     * screen; null when the path is null or the file cannot be read.
     */
    public static Bitmap decodeForScreen(Context context, String path) {
        if (path == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
