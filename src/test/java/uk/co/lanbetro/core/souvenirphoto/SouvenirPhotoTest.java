/*
 * Drives the souvenir photo feature through MainActivity under Robolectric: opening it from the
 * drawer or a route link, answering camera and storage permission requests, choosing a frame,
 * taking a picture, and then saving, sharing or retaking it. The two shadows named in @Config make
 * the image work observable. DrawRecorder keeps each bitmap drawn on the "background" thread
 * together with its target rectangle, and FileImageDecoder lets ImageDecoder read from a file
 * descriptor. The private helpers share the controller and main fields, so start must run before
 * any of them. openWithCamera and takePhoto chain the steps that most tests begin with, and
 * exifOrientation checks Exif.getOrientation on JPEGs built by withOrientation.
 */
package uk.co.lanbetro.core.souvenirphoto;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.souvenirphoto.Exif;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirReviewPhotoFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;
import uk.co.lanbetro.core.theme.Theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.souvenirphoto.SystemDialogs.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SouvenirPhotoTest.DrawRecorder.class, SouvenirPhotoTest.FileImageDecoder.class})
public class SouvenirPhotoTest
{
    /** Legacy graphics draw no pixels, so this records what the photo processing (its "background" thread) draws, and where. */
    @Implements(Canvas.class)
    public static class DrawRecorder extends ShadowLegacyCanvas
    {
        /**
         * Static, so it outlives each test; locationAllowed clears it. It is synchronized because
         * the photo thread adds to it while the test thread reads it.
         */
        static final List<Bitmap> drawn = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds a copy of each destination rectangle in the same order as drawn, so drawn.get(i)
         * was drawn at where.get(i).
         */
        static final List<Rect> where = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
        {
            // Draws on the main thread, such as views and dialogs, are left out, so the lists hold
            // only the composed photo: the camera picture first, then the frame over it.
            if ("background".equals(Thread.currentThread().getName())) {
                drawn.add(bitmap);
                where.add(new Rect(dst));
            }
            // The legacy shadow still handles the call as it normally would.
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    /** Robolectric's legacy ImageDecoder reads no file descriptor; MediaStore.insertImage decodes the file through one. */
    @Implements(value = ImageDecoder.class, minSdk = 35, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder
    {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException
        {
            // Wraps the descriptor in a FileInputStream and passes it, with a scratch buffer, to
            // the stream-based factory of the shadow, so the file is decoded from its bytes.
            return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
        }
    }

    // Set by start; every view and fragment helper reaches the activity through main.
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void locationAllowed()
    {
        // The lists are static, so draws from an earlier test would otherwise count against this
        // one.
        DrawRecorder.drawn.clear();
        DrawRecorder.where.clear();
        // Location starts out granted so its request does not hold up the camera request;
        // linkPreselectsTheFrameAndTheFrontCameraMirrors denies it again to test that case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void start(Intent intent)
    {
        // setup() runs create, start and resume; idle then drains posted work such as fragment
        // transactions.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
    }

    /** The screen comes back after a system dialog (a permission request) covered it. */
    private void back()
    {
        // The tests call this after each permission answer, so that work the screen does on resume
        // runs before the next assertion.
        controller.pause().resume();
        idle();
    }

    private Fragment shown()
    {
        // Returns the fragment currently in content_frame, which is the screen the user sees, or
        // null if none has been added.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private <T extends View> T view(int id)
    {
        // Returns null when the id is not in the current layout; T is unchecked, so a wrong type
        // fails only at the caller's cast.
        return main.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void openWithCamera()
    {
        // A null intent opens the default screen; the souvenir screen is then picked from the
        // drawer.
        start(null);
        openDrawerItem(main, "Souvenir photo");
        assertTrue(shown() instanceof SouvenirTakePhotoFragment);
        // Opening the screen requests the camera straight away; granting it and coming back lets
        // the CameraView open.
        answerPermission(main, Manifest.permission.CAMERA, true);
        back();
        assertTrue(((CameraView) view(R.id.souvenirCamera)).isCameraOpened());
    }

    private void takePhoto() throws Exception
    {
        view(R.id.takePhoto).performClick();
        // A tap shows a ProgressDialog at once. The image work runs off the main thread, so
        // waitFor is used until the review fragment replaces the screen, and by then the dialog
        // must be hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestCms.waitFor(() -> shown() instanceof SouvenirReviewPhotoFragment);
        assertFalse(progress.isShowing());
    }

    private void assertSelectedFrame(int index, String description)
    {
        // The pager, the description label and the page-control dot at the same index must agree;
        // the selected dot is tinted with the theme colour in SRC_ATOP mode, and the filters
        // compare by colour and mode.
        assertEquals(index, ((ViewPager) view(R.id.souvenirFrames)).getCurrentItem());
        assertEquals(description, text(R.id.frameDescriptionLabel));
        ImageView dot = (ImageView) ((android.view.ViewGroup) view(R.id.pageControl)).getChildAt(index);
        int selected = Theme.getInstance().getColor("general.ui_page_indicator_selected");
        assertEquals(new PorterDuffColorFilter(selected, PorterDuff.Mode.SRC_ATOP), dot.getColorFilter());
    }

    private void assertDrawnUnderFrame(int frameOutput)
    {
        // Exactly two background draws are expected. The 960 by 1280 picture is scaled to the
        // 640-wide output, and 1280 × 640 / 960 = 853.33 gives the rectangle 0,0,640,853. The
        // frame bitmap then covers the whole 640 by 640 square.
        assertEquals(2, DrawRecorder.drawn.size());
        Bitmap photo = DrawRecorder.drawn.get(0);
        assertEquals(960, photo.getWidth());
        assertEquals(1280, photo.getHeight());
        assertEquals(new Rect(0, 0, 640, 853), DrawRecorder.where.get(0));
        // getCreatedFromResId tells which drawable the frame bitmap was decoded from.
        assertEquals(frameOutput, ((ShadowBitmap) Shadow.extract(DrawRecorder.drawn.get(1))).getCreatedFromResId());
        assertEquals(new Rect(0, 0, 640, 640), DrawRecorder.where.get(1));
    }

    private static List<Thread> photoThreads()
    {
        // Selects by name only, so threads left over from earlier tests are included too;
        // reviewSavesSharesAndRetakes takes a snapshot first to tell new threads apart.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "background".equals(t.getName())).collect(Collectors.toList());
    }

    private static boolean mirrored(Bitmap bitmap)
    {
        // A null matrix means the bitmap was not made from another one through a matrix, so it
        // cannot be mirrored.
        Matrix matrix = ((ShadowBitmap) Shadow.extract(bitmap)).getCreatedFromMatrix();
        if (matrix == null) {
            return false;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        // A negative determinant of the scale and skew part means a reflection. A horizontal flip
        // (scaleX -1, scaleY 1, skews 0) gives -1·1 − 0 = -1, so it is mirrored. A quarter turn
        // (scales 0, skews -1 and 1) gives 0 − (-1·1) = 1, so it is not.
        return v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y] < 0;
    }

    @Test
    public void framedPhotoFromTheDrawer() throws Exception
    {
        openWithCamera();
        assertEquals("Souvenir photo", main.getTitle().toString());
        // One pager page and one page-control dot for each of the two frames.
        assertEquals(2, ((ViewPager) view(R.id.souvenirFrames)).getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) view(R.id.pageControl)).getChildCount());
        assertSelectedFrame(0, "White frame");

        // The help overlay shows when the screen first opens; tapping its background hides all
        // three parts, and showHelp brings them back.
        int[] help = {R.id.help_overlay_background, R.id.help_overlay_swipe, R.id.help_overlay_take};
        for (int id : help) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        view(R.id.help_overlay_background).performClick();
        for (int id : help) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        view(R.id.showHelp).performClick();
        assertEquals(View.VISIBLE, view(R.id.help_overlay_take).getVisibility());
        view(R.id.help_overlay_background).performClick();

        ((ViewPager) view(R.id.souvenirFrames)).setCurrentItem(1);
        // Changing the page posts updates, so idle lets the label and dots catch up.
        idle();
        assertSelectedFrame(1, "Gold frame");

        takePhoto();
        // The back camera's upright picture, with no Exif orientation, is neither turned nor tilted
        assertDrawnUnderFrame(R.drawable.souvenir_frame_2_output);
        assertFalse(mirrored(DrawRecorder.drawn.get(0)));

        // The composed photo is written to picture.jpg in the app's external Pictures folder;
        // decoding only the bounds checks its 640 by 640 size without loading any pixels.
        File picture = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        assertEquals(640, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        // The review screen shows the composed 640-wide bitmap, not the camera picture.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.photo)).getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
    }

    @Test
    public void linkPreselectsTheFrameAndTheFrontCameraMirrors() throws Exception
    {
        // Started from a link while the location permission is still being asked: Android turns
        // the camera request down until that one is answered
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_ROUTE_URL, "wt://souvenir/frame2"));
        assertTrue(shown() instanceof SouvenirTakePhotoFragment);
        assertSelectedFrame(1, "Gold frame");
        answerPermission(main, Manifest.permission.ACCESS_FINE_LOCATION, true);

        // Camera refused once before: the rationale comes first
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With the rationale flag set, coming back shows the explanation dialog instead of a new
        // request; its positive button then issues the camera request.
        back();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("The camera is needed to take your souvenir photo.", message(rationale));
        rationale.findViewById(android.R.id.button1).performClick();
        idle();
        answerPermission(main, Manifest.permission.CAMERA, true);
        back();
        CameraView camera = view(R.id.souvenirCamera);
        assertTrue(camera.isCameraOpened());

        // After the flip to the front camera, the drawn picture must carry a mirroring matrix.
        view(R.id.flipCamera).performClick();
        assertEquals(CameraView.FACING_FRONT, camera.getFacing());
        takePhoto();
        assertDrawnUnderFrame(R.drawable.souvenir_frame_2_output);
        assertTrue(mirrored(DrawRecorder.drawn.get(0)));
    }

    @Test
    public void reviewSavesSharesAndRetakes() throws Exception
    {
        openWithCamera();
        ((ViewPager) view(R.id.souvenirFrames)).setCurrentItem(1);
        idle();
        // Snapshot of the photo threads that already exist, so only the thread started by this
        // photo is checked below.
        List<Thread> earlier = photoThreads();
        takePhoto();
        // the photo thread ends with the screen that took the photo
        for (Thread thread : photoThreads()) {
            if (!earlier.contains(thread)) {
                // Each new photo thread must end within 5 seconds; join times out rather than
                // hanging the test.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        String picture = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg").getPath();

        view(R.id.savePhoto).performClick();
        // The first save request ends with no answer. The second tap asks again and is denied,
        // which produces the toast.
        interruptPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.savePhoto).performClick();
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertEquals("Storage permission was not granted.", ShadowToast.getTextOfLatestToast());
        // With the rationale flag set, the third tap shows the explanation before asking.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        view(R.id.savePhoto).performClick();
        idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("Storage access is needed to save the photo.", message(rationale));
        rationale.findViewById(android.R.id.button1).performClick();
        idle();
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("Your photo has been saved.", message(ShadowDialog.getLatestDialog()));
        // Saving inserts into MediaStore's external images table under the name "Your photo";
        // FileImageDecoder lets that insert read picture.jpg.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("Your photo", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // Sharing wraps a SEND intent in a chooser; its stream is the file URI of the same
        // picture.jpg.
        view(R.id.sharePhoto).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("file://" + picture, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Retake returns to the camera screen with the help overlay hidden, the camera open and
        // the same frame still selected.
        view(R.id.cancelPhoto).performClick();
        idle();
        assertTrue(shown() instanceof SouvenirTakePhotoFragment);
        assertEquals(View.GONE, view(R.id.help_overlay_background).getVisibility());
        assertTrue(((CameraView) view(R.id.souvenirCamera)).isCameraOpened());
        assertSelectedFrame(1, "Gold frame");
        // The frame pages belong to the screen: none of the first one's stay in the activity
        assertEquals(Collections.singletonList(shown()), main.getSupportFragmentManager().getFragments());
    }

    @Test
    public void refusedCameraAndFailedSave() throws Exception
    {
        start(null);
        openDrawerItem(main, "Souvenir photo");
        answerPermission(main, Manifest.permission.CAMERA, false);
        // A refused camera shows a toast; after coming back the screen does not ask again by
        // itself, so no request is pending.
        assertEquals("Camera permission was not granted.", ShadowToast.getTextOfLatestToast());
        back();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // With no camera, a tap shows the "not available" dialog, and its positive button starts a
        // fresh camera request.
        view(R.id.takePhoto).performClick();
        Dialog unavailable = ShadowDialog.getLatestDialog();
        assertEquals("The camera is not available.", message(unavailable));
        unavailable.findViewById(android.R.id.button1).performClick();
        idle();
        answerPermission(main, Manifest.permission.CAMERA, true);
        back();
        // The screen starts the camera on the next try
        view(R.id.takePhoto).performClick();
        // Once the permission is granted, the next tap's dialog button leads to the camera
        // opening.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(((CameraView) view(R.id.souvenirCamera)).isCameraOpened());

        // No room for picture.jpg: the progress dialog must not lock the screen
        File picture = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
        // Creating picture.jpg/taken makes picture.jpg a directory, so the picture file cannot be
        // written. The progress dialog must still close, and the camera screen must stay.
        assertTrue(new File(picture, "taken").mkdirs());
        view(R.id.takePhoto).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The failure is reported from the photo thread, so the test waits instead of calling
        // idle.
        TestCms.waitFor(() -> !progress.isShowing());
        assertTrue(shown() instanceof SouvenirTakePhotoFragment);
    }

    @Test
    public void exifOrientation() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A plain 4 by 4 JPEG from the compressor carries no orientation, for which getOrientation
        // returns -1.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] plain = out.toByteArray();
        assertEquals(-1, Exif.getOrientation(plain));
        // Both byte orders are read: the assertions expect 6 to give 90, 8 to give 270 and 1 to
        // give 0.
        assertEquals(90, Exif.getOrientation(withOrientation(plain, false, 6)));
        assertEquals(270, Exif.getOrientation(withOrientation(plain, true, 8)));
        assertEquals(0, Exif.getOrientation(withOrientation(plain, true, 1)));
    }

    /** The JPEG with an Exif block whose only IFD0 entry is the orientation. */
    private static byte[] withOrientation(byte[] jpeg, boolean intel, int orientation)
    {
        // intel chooses which of the two arrays is used; orientation is stored in a single byte,
        // so values above 255 wrap.
        byte[] tiff = intel
                ? new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0}
                : new byte[]{'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        // The segment length counts its own two length bytes, the six bytes Exif\0\0 and the TIFF
        // block; with these 26-byte arrays that is 34.
        int length = 2 + 6 + tiff.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is written high byte first, and the (byte) casts keep only its low 8 bits.
        out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0}, 0, 12);
        out.write(tiff, 0, tiff.length);
        // Copies the source JPEG without its first two bytes, which the header above already
        // wrote, so the new segment follows them directly.
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }
}
