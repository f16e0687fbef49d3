/*
 * Draws a map marker as a Drawable. It is either a pin bitmap stretched to the bounds or a filled
 * circle, with an optional label centred on the pin's head. The intrinsic size comes from the
 * bitmap, or from 32dp converted to pixels when there is no bitmap. Alpha is applied to both
 * paints, while a colour filter is applied to the pin only.
 */
package uk.co.lanbetro.core.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A map pin image with a short label (the waypoint number) drawn on its head. Without a pin image
 * (resource 0 or not a bitmap) a plain circle of 32dp is drawn instead.
 */
public class MapPinDrawable extends Drawable {

    private static final int FALLBACK_SIZE_DP = 32;
    /**
     * Opaque ARGB colour used only for the fallback circle.
     */
    private static final int FALLBACK_COLOR = 0xFFD32F2F;

    private final Bitmap mPin;
    private final String mLabel;
    /**
     * FILTER_BITMAP_FLAG smooths the pin bitmap when draw scales it to bounds that differ from its
     * own size.
     */
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mWidth;
    private final int mHeight;

    public MapPinDrawable(Context context, int drawableResId, String label, boolean darkLabel) {
        // Resource 0 skips decoding. decodeResource returns null for a resource that is not a
        // bitmap, and that null also leads to the circle.
        this(context, drawableResId != 0 ? BitmapFactory.decodeResource(context.getResources(), drawableResId) : null, label, darkLabel);
    }

    /**
     * @param darkLabel draws the label in black instead of white
     */
    public MapPinDrawable(Context context, Bitmap pin, String label, boolean darkLabel) {
        mPin = pin;
        mLabel = label;

        if (pin != null) {
            mWidth = pin.getWidth();
            mHeight = pin.getHeight();
        } else {
            // The density scales dp to pixels: 32dp gives 64px at density 2.0 and 48px at density
            // 1.5.
            mWidth = mHeight = Math.round(FALLBACK_SIZE_DP * context.getResources().getDisplayMetrics().density);
            mPinPaint.setColor(FALLBACK_COLOR);
        }

        mTextPaint.setColor(darkLabel ? Color.BLACK : Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        if (mPin != null) {
            // A null source rectangle draws the whole bitmap, stretched to fill the bounds.
            canvas.drawBitmap(mPin, null, bounds, mPinPaint);
        } else {
            // The radius is half the shorter side, e.g. 64x48 bounds give a 24px radius.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, mPinPaint);
        }

        if (mLabel == null || mLabel.isEmpty()) {
            return;
        }

        // A pin's head sits in its upper part; the circle's centre is its middle.
        float headY = mPin != null ? bounds.top + bounds.height() * 0.4f : bounds.exactCenterY();
        // The text size is 40% of the shorter side, e.g. 64px bounds give 25.6px text.
        mTextPaint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.4f);
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs on headY. For example, ascent -24 and descent 6 put the baseline 9px below headY.
        float baseline = headY - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        canvas.drawText(mLabel, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPinPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        // Redraw is requested so the new alpha shows without waiting for another invalidation.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The label paint gets no filter, so the label keeps its black or white colour.
        mPinPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the circle leaves the corners of the bounds undrawn and alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
