package uk.co.lanbetro.core.location;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Robolectric 4.18.1's legacy ImageDecoder shadow lacks SDK 35's nCreate(fd, length, ...), so
 * ImageView.setImageURI(file) throws; this routes it to the shadow's older form.
 */
@Implements(value = ImageDecoder.class, minSdk = 35, isInAndroidSdk = false)
public class ImageDecoderShadow extends ShadowImageDecoder
{
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException
    {
        return nCreate(fd, preferAnimation, src);
    }
}
