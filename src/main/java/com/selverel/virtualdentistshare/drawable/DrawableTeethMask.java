/*
 * Keeps two W×H bitmaps, a colored preview and an 8-bit alpha mask. A native call fills them from
 * the original photo, an 8-bit mask and an amount, and only the preview is drawn, at the canvas
 * origin. The getters hand out these bitmaps, and reset recycles them and recreates them blank.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.virtualdentistshare.DentistJNI;

public class DrawableTeethMask extends BitmapViewDrawable
{
    private Bitmap previewMask;
    private Bitmap mask;

    private static final String TAG = "DrawableTeethMask";
    private Paint bitmapPaint;


    public DrawableTeethMask(int W, int H) {
        super(W, H);
        init();
    }

    public void setMask(Bitmap originImg, Bitmap bit8mask, float amount) {
        // Any null input or an unallocated buffer makes the call do nothing.
        if (previewMask == null || mask == null ||
                originImg == null || bit8mask == null) {
            return;
        }

        // A size mismatch with the incoming mask replaces both buffers, again sized W×H.
        if (bit8mask.getWidth() != mask.getWidth() || bit8mask.getHeight() != mask.getHeight()) {
            previewMask.recycle();
            mask.recycle();

            previewMask = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            mask = Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8);
        }

        // The native call writes into mask and previewMask in place, so bitmaps already returned
        // by the getters show the new contents unless the buffers were just replaced.
        DentistJNI.getTeethMaskForAmount(originImg, bit8mask, mask, previewMask, amount);
        invalidateSelf();
    }

    public Bitmap getPreview() {
        Bitmap ret = null;

        // A recycled buffer gives null rather than an unusable bitmap.
        if (previewMask != null && !previewMask.isRecycled()) {
            ret = previewMask;
        }

        return ret;
    }

    public Bitmap getMask() {
        Bitmap ret = null;

        if (mask != null && !mask.isRecycled()) {
            ret = mask;
        }

        return ret;
    }

    private void init() {
        previewMask = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        mask = Bitmap.createBitmap(W, H, Bitmap.Config.ALPHA_8);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    @Override
    public boolean onTouchDrawable(TouchEvent event)
    {
        return false;
    }

    @Override
    public void onSizeChangeDrawable()
    {

    }

    @Override
    public void reset()
    {
        if (previewMask != null) {
            previewMask.recycle();
        }
        if (mask != null) {
            mask.recycle();
        }
        // The old pixel memory is released by recycling before init allocates a new pair;
        // System.gc only requests a collection.
        System.gc();
        init();
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (previewMask != null && bitmapPaint != null) {
            canvas.drawBitmap(previewMask, 0, 0, bitmapPaint);
        }
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }
}
