package uk.co.lanbetro.core.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.richcontent.ImageViewActivity;

/**
 * Fades between two images with a slider: the "_fade" image given in EXTRA_IMAGE_PATH and the
 * image of the same name without the suffix, e.g. castle_fade.jpg over castle.jpg. A gallery image
 * that the updaters name by index, gallery_N_fade.jpg, pairs with the one before it,
 * gallery_(N-1).jpg, when no gallery_N.jpg exists. Without a partner the image is shown alone.
 */
public class ImageFaderActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_PATH = "uk.co.lanbetro.core.activities.ImageFaderActivity.EXTRA_IMAGE_PATH";

    private static final String FADE_SUFFIX = "_fade";

    private static final Pattern GALLERY_NAME = Pattern.compile("(?:^|/)gallery_(\\d+)$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_image_fader);

        String fadePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

        final ImageView topImage = (ImageView) findViewById(R.id.places_fader_top);
        ImageView bottomImage = (ImageView) findViewById(R.id.places_fader_bottom);
        SeekBar slider = (SeekBar) findViewById(R.id.places_fader_slider);

        topImage.setImageBitmap(ImageViewActivity.decodeForScreen(this, fadePath));

        String basePath = basePathFor(fadePath);
        if (basePath == null) {
            slider.setVisibility(View.GONE);
            return;
        }

        bottomImage.setImageBitmap(ImageViewActivity.decodeForScreen(this, basePath));

        // The slider starts at the base image; moving it right brings in the faded image.
        topImage.setAlpha(0f);
        slider.setMax(100);
        slider.setProgress(0);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                topImage.setAlpha(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The path without the "_fade" suffix before the extension (any case), else for gallery_N the
     * gallery image before it, or null when neither file exists.
     */
    private String basePathFor(String fadePath) {
        if (fadePath == null) {
            return null;
        }

        int dot = fadePath.lastIndexOf('.');
        if (dot < FADE_SUFFIX.length() || dot < fadePath.lastIndexOf('/')) {
            return null;
        }

        String name = fadePath.substring(0, dot);
        if (!name.toLowerCase().endsWith(FADE_SUFFIX)) {
            return null;
        }

        String base = name.substring(0, name.length() - FADE_SUFFIX.length());
        String extension = fadePath.substring(dot);
        String basePath = base + extension;
        if (new File(basePath).exists()) {
            return basePath;
        }

        Matcher gallery = GALLERY_NAME.matcher(base);
        if (!gallery.find()) {
            return null;
        }
        basePath = base.substring(0, gallery.start(1)) + (Integer.parseInt(gallery.group(1)) - 1) + extension;
        return new File(basePath).exists() ? basePath : null;
    }
}
