package uk.co.lanbetro.core.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.richcontent.ImageViewActivity;

/**
 * Fades between two images with a slider: the "_fade" image given in EXTRA_IMAGE_PATH and the
 * image of the same name without the suffix, e.g. castle_fade.jpg over castle.jpg. Without that
 * partner the image is shown alone.
 */
public class ImageFaderActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_PATH = "uk.co.lanbetro.core.activities.ImageFaderActivity.EXTRA_IMAGE_PATH";

    private static final String FADE_SUFFIX = "_fade";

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
     * The path without the "_fade" suffix before the extension (any case), or null when that file
     * does not exist.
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

        String basePath = name.substring(0, name.length() - FADE_SUFFIX.length()) + fadePath.substring(dot);
        return new File(basePath).exists() ? basePath : null;
    }
}
