// Stand-in for google/cameraview's CameraView: a simulated camera whose preview and pictures are a drawn scene, delivered as real JPEGs.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private static final int PICTURE_WIDTH = 960;
    private static final int PICTURE_HEIGHT = 1280;

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean opened;
    private int facing = FACING_BACK;
    private boolean autoFocus = true;
    private boolean disableCamera2;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setAutoFocus(boolean autoFocus) {
        // Only stored, never read; google/cameraview passes it on to the camera's focus mode.
        this.autoFocus = autoFocus;
    }

    /** Kept for the callers; there is only one simulated camera API here. */
    public void setDisableCamera2(boolean disableCamera2) {
        this.disableCamera2 = disableCamera2;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        invalidate();
    }

    public int getFacing() {
        return facing;
    }

    public void start() {
        if (opened) {
            return;
        }
        // Opening always succeeds at once with no camera or permission, whereas google/cameraview
        // opens a device camera here.
        opened = true;
        invalidate();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        invalidate();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /** Shoots the scene as a portrait JPEG; the callbacks get it on the main thread, after this returns. */
    public void takePicture() {
        if (!opened) {
            return;
        }
        // The JPEG is rendered from the drawn scene at a fixed 960 by 1280 rather than captured by
        // a camera.
        Bitmap picture = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        drawScene(new Canvas(picture), PICTURE_WIDTH, PICTURE_HEIGHT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture.recycle();
        final byte[] data = jpeg.toByteArray();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The preview is painted by this view itself; google/cameraview shows the camera feed in a
        // SurfaceView or TextureView child.
        if (opened) {
            drawScene(canvas, getWidth(), getHeight());
        } else {
            canvas.drawColor(Color.BLACK);
        }
    }

    /** Sky over grass with a sun; the front camera sees a face-like disc instead of the sun. */
    private void drawScene(Canvas canvas, int width, int height) {
        float horizon = height * 0.6f;
        paint.setShader(new LinearGradient(0, 0, 0, horizon, Color.rgb(70, 130, 210), Color.rgb(190, 220, 250), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, horizon, paint);
        paint.setShader(new LinearGradient(0, horizon, 0, height, Color.rgb(90, 160, 70), Color.rgb(40, 100, 40), Shader.TileMode.CLAMP));
        canvas.drawRect(0, horizon, width, height, paint);
        paint.setShader(null);
        if (facing == FACING_FRONT) {
            paint.setColor(Color.rgb(240, 200, 160));
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        } else {
            paint.setColor(Color.rgb(255, 220, 80));
            canvas.drawCircle(width * 0.75f, height * 0.2f, Math.min(width, height) / 10f, paint);
        }
    }
}
