package uk.co.lanbetro.core.souvenirphoto;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestCms;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.location.ImageDecoderShadow;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirReviewPhotoFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.souvenirphoto.SystemDialogs.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SouvenirPhotoTest.DrawRecorder.class, ImageDecoderShadow.class})
public class SouvenirPhotoTest
{
    /** Records the bitmaps the photo processing draws (on its "background" thread) and where. */
    @Implements(Canvas.class)
    public static class DrawRecorder extends ShadowLegacyCanvas
    {
        static final List<Bitmap> drawn = Collections.synchronizedList(new ArrayList<>());
        static final List<Rect> where = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
        {
            if ("background".equals(Thread.currentThread().getName())) {
                drawn.add(bitmap);
                where.add(new Rect(dst));
            }
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private Fragment shown()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void resume()
    {
        controller.pause().resume();
        idle();
    }

    private void takePhoto() throws Exception
    {
        main.findViewById(R.id.takePhoto).performClick();
        TestCms.waitFor(() -> shown() instanceof SouvenirReviewPhotoFragment);
    }

    @Test
    public void explore() throws Exception
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        openDrawerItem(main, "Souvenir photo");
        System.out.println("shown=" + shown() + " title=" + main.getTitle());
        answerPermission(main, Manifest.permission.CAMERA, true);
        resume();
        CameraView camera = main.findViewById(R.id.souvenirCamera);
        System.out.println("opened=" + camera.isCameraOpened());
        ViewPager pager = main.findViewById(R.id.souvenirFrames);
        System.out.println("pages=" + pager.getAdapter().getCount() + " children=" + pager.getChildCount() + " desc=" + ((TextView) main.findViewById(R.id.frameDescriptionLabel)).getText()
                + " dots=" + ((android.view.ViewGroup) main.findViewById(R.id.pageControl)).getChildCount() + " help=" + main.findViewById(R.id.help_overlay_background).getVisibility());
        main.findViewById(R.id.help_overlay_background).performClick();
        System.out.println("help after tap=" + main.findViewById(R.id.help_overlay_swipe).getVisibility());
        pager.setCurrentItem(1);
        idle();
        System.out.println("desc=" + ((TextView) main.findViewById(R.id.frameDescriptionLabel)).getText());
        takePhoto();
        System.out.println("drawn=" + DrawRecorder.drawn.size() + " " + DrawRecorder.where);
        for (Bitmap b : DrawRecorder.drawn) {
            ShadowBitmap s = Shadow.extract(b);
            System.out.println("  " + b.getWidth() + "x" + b.getHeight() + " res=" + s.getCreatedFromResId() + " bytes=" + (s.getCreatedFromBytes() != null) + " matrix=" + s.getCreatedFromMatrix() + " from=" + s.getCreatedFromBitmap());
        }
        System.out.println("frame2out=" + R.drawable.souvenir_frame_2_output);
        File pic = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pic.getPath(), o);
        System.out.println("pic=" + pic + " exists=" + pic.exists() + " " + o.outWidth + "x" + o.outHeight + " mime=" + o.outMimeType);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d + " showing=" + (d != null && d.isShowing()));
        System.out.println("fragments=" + main.getSupportFragmentManager().getFragments());
        android.widget.ImageView photo = main.findViewById(R.id.photo);
        System.out.println("photo drawable=" + photo.getDrawable());
        // save
        main.findViewById(R.id.savePhoto).performClick();
        idle();
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        d = ShadowDialog.getLatestDialog();
        System.out.println("after save dialog=" + d + " msg=" + (d instanceof android.support.v7.app.AlertDialog ? ((TextView) d.findViewById(android.R.id.message)).getText() : null));
        System.out.println("inserts=" + shadowOf(main.getContentResolver()).getInsertStatements().size());
        main.findViewById(R.id.sharePhoto).performClick();
        idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        System.out.println("share=" + share + " inner=" + share.getParcelableExtra(Intent.EXTRA_INTENT));
        Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("stream=" + inner.getParcelableExtra(Intent.EXTRA_STREAM) + " type=" + inner.getType());
        main.findViewById(R.id.cancelPhoto).performClick();
        idle();
        System.out.println("after retake shown=" + shown() + " help=" + main.findViewById(R.id.help_overlay_background).getVisibility() + " desc=" + ((TextView) main.findViewById(R.id.frameDescriptionLabel)).getText() + " opened=" + ((CameraView) main.findViewById(R.id.souvenirCamera)).isCameraOpened());
        System.out.println("fragments=" + main.getSupportFragmentManager().getFragments());
        takePhoto();
        System.out.println("fragments=" + main.getSupportFragmentManager().getFragments());
        try {
            controller.recreate();
            main = controller.get();
            idle();
            System.out.println("recreated shown=" + shown() + " fragments=" + main.getSupportFragmentManager().getFragments());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }
}
