/*
 * Runs the souvenir camera screen: a live CameraView preview, a swipeable pager of frame overlays
 * with a caption and page dots, and a help overlay. setupContentLayout wires the views and
 * restores the frame named in the arguments. onResume starts the camera when permission allows and
 * shows the help once. takePhoto puts up a blocking progress dialog and triggers a capture.
 * mCallback then hands the JPEG bytes to a background thread, which rotates or mirrors the
 * picture, draws it and the chosen frame onto a 640 by 640 canvas, and writes a file. It then
 * posts photoTaken to the main thread, which opens the review screen. The background thread reads
 * mSelectedFrameIndex and mFrontFacingCameraUsed, which the main thread sets.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.ui.PageControl;

public class SouvenirTakePhotoFragment extends BaseFragment {

    /**
     * Set by the review screen's cancel action, so help is not shown automatically when the camera
     * screen comes back.
     */
    public static final String ARG_NO_HELP = "NO_HELP";
    /**
     * Carries a frame name from the theme list "modules.souvenir.frames", not an index.
     */
    public static final String ARG_FRAME = "FRAME";

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Side length in pixels of the square output image.
     */
    private static final int PHOTO_SIZE = 640;

    private int mPhotoNumber = 0;

    private CameraView mCameraView;
    private Handler mBackgroundHandler;
    private ProgressDialog mProgressDialog;

    private ViewPager mPager;
    private FrameAdapter mPagerAdapter;
    private View[] mHelpViews;
    private boolean mShownHelp;
    /**
     * Starts false and is only changed by flipCamera; the background compositing reads it to
     * decide mirroring.
     */
    private boolean mFrontFacingCameraUsed;
    /**
     * Indexes several parallel lists: the pager frames, souvenirFramesOutput, the frame
     * descriptions and the frame names. All of them must have the same order and at least this
     * many entries.
     */
    private int mSelectedFrameIndex;
    private TextView mFrameDescriptionLabel;
    private PageControl mPageControl;
    private List<String> mFrameDescriptions;

    /**
     * Builds one FrameFragment per entry of R.array.souvenirFrames, passing that entry's drawable
     * id under "IMAGE".
     */
    private class FrameAdapter extends FragmentStatePagerAdapter {

        private final int[] mFrames;

        public FrameAdapter(FragmentManager fm) {
            super(fm);
            // Calls the outer fragment's getResources, so the adapter can only be built while the
            // fragment is attached.
            mFrames = getIntArray(R.array.souvenirFrames);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frame = new FrameFragment();
            Bundle options = new Bundle();
            options.putInt("IMAGE", mFrames[position]);
            frame.setArguments(options);
            return frame;
        }

        @Override
        public int getCount() {
            return mFrames.length;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a denial the flag is never cleared on this instance, so later resumes stop asking;
        // only the retry dialog in takePhoto asks again.
        if (!mPermissionDeniedToUseCamera) {
            tryStartingCamera();
        }

        // Help appears automatically at most once per instance, and not at all when ARG_NO_HELP
        // set mShownHelp earlier.
        if (!mShownHelp) {
            mShownHelp = true;
            showHelp();
        }
    }

    private boolean mPermissionDeniedToUseCamera;

    /**
     * Has the same three branches as the review screen's save flow: start the camera, show the
     * rationale dialog, or request the permission directly.
     */
    private void tryStartingCamera() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            mCameraView.start();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                ConfirmationDialogFragment.newInstance(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_confirmation"),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION,
                        Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_not_granted"))
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops the camera before the superclass pause, so the device is released whenever the
        // screen leaves the foreground.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mBackgroundHandler != null) {
            // quitSafely lets messages that are already due run first, so a compositing job that
            // is already queued still finishes before the thread ends.
            mBackgroundHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }

        // Empty when Android turned the request down because another was pending; the next
        // onResume asks again.
        if (permissions.length != 1 || grantResults.length != 1) {
            return;
        }

        // A grant does nothing here; the camera starts in tryStartingCamera on the next onResume.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            mPermissionDeniedToUseCamera = true;
            Toast.makeText(getContext(),
                    Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_not_granted"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setupContentLayout(View layout, Bundle savedInstanceState) {
        getActivity().setTitle(Theme.getInstance().getString("modules.souvenir.title"));

        if (getArgumentBoolean(ARG_NO_HELP, false)) {
            mShownHelp = true; // don't show help the first time we visit this screen after cancelling from review
        }

        mCameraView = layout.findViewById(R.id.souvenirCamera);
        // mCallback is a field initialiser, so it already exists when it is registered here.
        mCameraView.addCallback(mCallback);

        mCameraView.setAutoFocus(false);

        mCameraView.setDisableCamera2(true);

        mPager = layout.findViewById(R.id.souvenirFrames);
        mPagerAdapter = new FrameAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the index, the page dots and the caption in step with each swipe.
                mSelectedFrameIndex = position;
                mPageControl.setCurrentPage(position);
                updateFrameDescription();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mFrameDescriptionLabel = layout.findViewById(R.id.frameDescriptionLabel);
        Theme.getInstance().setFontStyle(FontStyle.REGULAR, mFrameDescriptionLabel);

        mHelpViews = new View[] {
                layout.findViewById(R.id.help_overlay_background),
                layout.findViewById(R.id.help_overlay_swipe),
                layout.findViewById(R.id.help_overlay_take)
        };

        // Only the background view listens for taps, and a tap hides all three overlay views.
        mHelpViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        layout.findViewById(R.id.showHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        layout.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        layout.findViewById(R.id.flipCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCamera();
            }
        });

        mFrameDescriptions = Theme.getInstance().getList("modules.souvenir.frame_text", String.class);

        mPageControl = layout.findViewById(R.id.pageControl);
        mPageControl.setSelectedPageColor(Theme.getInstance().getColor("general.ui_page_indicator_selected"));
        mPageControl.setUnselectedPageColor(Theme.getInstance().getColor("general.ui_page_indicator_unselected"));
        // The page count comes from the descriptions list, not from the adapter, so the two must
        // have the same length.
        mPageControl.setNumberOfPages(mFrameDescriptions.size());

        // Must run after the pager, page control and label are set, because it uses all three.
        updateSelectedFrame();
    }

    private void updateSelectedFrame() {
        String frameName = getArgumentString(ARG_FRAME, null);
        // For example, with frames ["a","b","c"] and ARG_FRAME "b", indexOf gives 1 and the pager
        // opens on the second frame. A missing or unknown name keeps index 0.
        if (frameName != null) {
            List<String> frameNames = Theme.getInstance().getList("modules.souvenir.frames", String.class);
            int index = frameNames.indexOf(frameName);
            if (index != -1) {
                mSelectedFrameIndex = index;
                mPageControl.setCurrentPage(index);
                mPager.setCurrentItem(index);
            }
        }
        updateFrameDescription();
    }

    private void updateFrameDescription() {
        // get throws if the description list is shorter than the frame index.
        String description = mFrameDescriptions.get(mSelectedFrameIndex);
        mFrameDescriptionLabel.setText(description);
    }

    private void showHelp() {

        // The same animation object runs on all three views, so they fade in together over 250 ms.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);

        for (View view : mHelpViews) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }

    private void hideHelp() {
        for (View view : mHelpViews) {
            // Hiding is immediate and has no fade-out.
            view.setVisibility(View.GONE);
        }
    }

    private void takePhoto() {
        // When the camera is not open, the OK button retries tryStartingCamera, which may bring
        // the permission prompt back.
        if (mCameraView == null || !mCameraView.isCameraOpened()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_unavailable"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryStartingCamera();
                        }
                    })
                    .show();
            return;
        }

        // This dialog cannot be cancelled. It stays up until photoTaken, or a failure to save,
        // dismisses it.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_taking_photo"));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mCameraView.takePicture();
    }

    private void flipCamera() {
        if (mCameraView != null) {
            int facing = mCameraView.getFacing();
            // Any facing value other than back or front is passed back unchanged and the flag is
            // left as it was.
            if (facing == CameraView.FACING_BACK) {
                mFrontFacingCameraUsed = true;
                facing = CameraView.FACING_FRONT;
            } else if (facing == CameraView.FACING_FRONT) {
                mFrontFacingCameraUsed = false;
                facing = CameraView.FACING_BACK;
            }
            mCameraView.setFacing(facing);
        }
    }

    /**
     * Created lazily on first use. One instance is reused for every photo, and its thread is quit
     * when the fragment is destroyed.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    private CameraView.Callback mCallback
            = new CameraView.Callback() {

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {

            // Decoding and drawing run on the single background thread, so captures are handled
            // one at a time, in order.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {

                    // Gives the rotation taken from the JPEG data; -1 is handled below as an
                    // unknown orientation.
                    int rotation = Exif.getOrientation(data);

                    // create a 1:1 bitmap to use as the destination canvas
                    Bitmap background = Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(background);

                    // draw the photo onto the canvas, get rotation
                    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                    int photoWidth = photo.getWidth(), photoHeight = photo.getHeight();

                    // a landscape photo without an orientation is treated as rotated by 90 degrees
                    if (photoWidth > photoHeight && rotation == 0) {
                        rotation = 90;
                    }

                    // An unknown orientation is treated as upside down from the front camera and
                    // as upright from the back one.
                    if (rotation == -1) {
                        rotation = mFrontFacingCameraUsed ? 180 : 0;
                    }

                    // preScale mirrors the image before postRotate turns it. For example, a
                    // 1280x960 back-camera shot with rotation 0 is forced to 90 and comes out as
                    // 960x1280.
                    if (rotation != 0 || mFrontFacingCameraUsed) {
                        Matrix matrix = new Matrix();

                        if (mFrontFacingCameraUsed) {
                            matrix.preScale(-1, 1); // flip
                        }

                        if (rotation != 0) {
                            matrix.postRotate(rotation);
                        }
                        photo = Bitmap.createBitmap(photo, 0, 0, photoWidth, photoHeight, matrix, true);
                    }

                    // The size is read again because a 90 or 270 degree turn swaps width and
                    // height.
                    photoWidth = photo.getWidth();
                    photoHeight = photo.getHeight();

                    // calculated scaled destination height and draw bitmap
                    float ratio = (float)photoHeight / (float)photoWidth;
                    Rect dest = new Rect(0, 0, PHOTO_SIZE, (int)(ratio * (float)PHOTO_SIZE));
                    canvas.drawBitmap(photo, null, dest, null); // no source Rect, the whole photo is scaled into dest

                    // draw the frame
                    int[] frameIds = getIntArray(R.array.souvenirFramesOutput);
                    Bitmap frame = BitmapFactory.decodeResource(getContext().getResources(), frameIds[mSelectedFrameIndex]);
                    dest = new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE);
                    canvas.drawBitmap(frame, null, dest, null);

                    // save to the app's external pictures directory
                    File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture.jpg");
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        background.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
                        os.close();
                        // The dialog and the fragments change on the main thread.
                        final String path = file.getAbsolutePath();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                photoTaken(path);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If writing fails, the progress dialog is closed and the camera screen
                        // stays up.
                        mProgressDialog.dismiss();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                }
            });
        }
    };
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 80;

    private void photoTaken(String path) {
        mProgressDialog.dismiss();
        // The analytics label carries the frame index, for example "frame2" for the third frame.
        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("SouvenirPhotoTaken", "frame" + mSelectedFrameIndex, null));

        Bundle options = new Bundle();
        options.putString(SouvenirReviewPhotoFragment.ARG_PHOTO_PATH, path);
        // Passes the frame name, not the index, so the review screen can hand it back through
        // ARG_FRAME on cancel.
        options.putString(ARG_FRAME, Theme.getInstance().getList("modules.souvenir.frames", String.class).get(mSelectedFrameIndex));
        Fragment reviewScreen = new SouvenirReviewPhotoFragment();
        reviewScreen.setArguments(options);

        ((MainActivity)getActivity()).showFragment(reviewScreen, null, null);
    }

    /**
     * Converts an array resource into its resource ids; any entry that is not a resource reference
     * becomes 0.
     */
    private int[] getIntArray(int res) {
        TypedArray a = getResources().obtainTypedArray(res);
        int[] array = new int[a.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = a.getResourceId(i, 0);
        }
        // The TypedArray goes back to the pool here and must not be read after this.
        a.recycle();
        return array;
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_take_photo;
    }
}
