/*
 * Holds the loaded photo as an untouched original plus a separate working copy, and draws one of
 * them at the canvas origin depending on showOrig. setOriginImg must run before draw, because it
 * creates the working copy through a native pixel copy and builds the paint. Touch, alpha and
 * color filter calls do nothing.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.Log;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.virtualdentistshare.DentistJNI;

public class DrawableMain extends BitmapViewDrawable
{
    public static final String TAG = "DrawableMain";

    public boolean showOrig = false;

    private Paint bitmapPaint;

    private Bitmap origImg = null;
    private Bitmap curImg = null;

    public DrawableMain(int W, int H) {
        super(W, H);
    }

    public boolean hasImg() {
        return origImg != null;
    }

    public void setOriginImg(Bitmap img) throws OutOfMemoryError {
        // The old original is recycled only when a different bitmap replaces it, so passing the
        // current original again keeps it usable.
        if (origImg!=null && img != origImg && !origImg.isRecycled()) {
            origImg.recycle();
        }

        if (curImg != null && !curImg.isRecycled()) {
            curImg.recycle();
        }

        origImg = img;
        // The working copy has the original's size in ARGB_8888 and starts as a pixel copy of it.
        curImg = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        DentistJNI.copyPixels(origImg, curImg);
        init();
    }

    public void setCurImg(Bitmap img) {
        if (curImg != null && curImg != img && !curImg.isRecycled()) {
            curImg.recycle();
        }

        // Passing the original stores a mutable copy instead, so recycling curImg later never
        // recycles origImg.
        if (img == origImg) {
            curImg = img.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            curImg = img;
        }
    }

    public Bitmap getCurImg() {
        return curImg;
    }

    public Bitmap getOriginImg() {
        return origImg;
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
        // References are dropped without recycling the bitmaps.
        origImg = null;
        curImg = null;
        showOrig = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (showOrig) {
            canvas.drawBitmap(origImg, 0, 0, bitmapPaint);
        } else {
            // A missing or recycled working copy is rebuilt from the original before drawing.
            if (curImg == null || curImg.isRecycled()) {
                Log.d(TAG, "try to use recycled Img!");
                setCurImg(origImg);
            }
            canvas.drawBitmap(curImg, 0, 0, bitmapPaint );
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

    private void init() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }
}
