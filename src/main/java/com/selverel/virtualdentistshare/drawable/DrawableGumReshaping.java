/*
 * Turns single-finger vertical drags into a signed reshape amount, clamped to plus or minus 4000,
 * and reports each update through CallbackReshaping; it draws nothing. Updates are throttled to
 * about 30 per second, and reset returns the amount to 0.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.utils.Timer;

public class DrawableGumReshaping extends BitmapViewDrawable {
    private static final float TOUCH_TOLERANCE = 2;
    private static final String TAG = "DrawableGumReshaping";

    /**
     * Accumulates across gestures; only reset sets it back to 0.
     */
    private double reshapeAmount = 0;
    private double maxReshapeAmount = 4000;
    private float mX, mY;
    private Timer lastTouchTime = new Timer();
    private boolean isTouchStart = false;
    private CallbackReshaping callbackReshaping;

    public DrawableGumReshaping(int W, int H) {
        super(W, H);
        init();
    }

    public void setCallbackReshaping(CallbackReshaping l) {
        this.callbackReshaping = l;
    }

    private void init() {
        reset();
    }

    @Override
    public boolean onTouchDrawable(TouchEvent event) {

        boolean ret = false;
        float x = event.getX(0);
        float y = event.getY(0);

        // A second finger ends the gesture; later moves are ignored until a new down event.
        if (event.getActivePointerCount() > 1) {
            if (isTouchStart) {
                touchUp();
                isTouchStart = false;
            }
            ret = false;
        } else if (event.getLastAction() == MotionEvent.ACTION_DOWN) {
            isTouchStart = true;
            touchStart(x, y);
            ret = true;
        } else if (event.getLastAction() == MotionEvent.ACTION_MOVE && isTouchStart) {
            touchMove(x, y);
            ret = true;
        } else if (event.getLastAction() == MotionEvent.ACTION_UP) {
            isTouchStart = false;
            touchUp();
            ret = false;
        }

        invalidateSelf();
        return ret;
    }


    private void touchStart(float x, float y) {
        // Only the touch-down position is kept, because touchMove never updates mX and mY. Each
        // accepted move therefore adds the whole vertical distance from the start point: a drag
        // from y = 100 through 110 to 120 adds 10 and then 20.
        mX = x;
        mY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves of under 2 px on both axes from the start point are ignored.
        if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
            return;
        }

        double hz = 30;
        double dt = 1 / hz;
        // Within 1/30 s of the last accepted update the thread sleeps out the remainder, and this
        // move is dropped rather than applied.
        if(lastTouchTime.seconds() < dt){
            Long sleep = (long)Math.ceil((dt - lastTouchTime.seconds())* 1000);
            try{
                Thread.sleep(sleep);
            }catch(InterruptedException e){
                e.printStackTrace();
            }

        }else{
            // dragging away from the middle line increases the amount, towards it decreases
            if(((y - mY) > 0) ^ (mY > H / 2)){
                reshapeAmount += dy;
                if (reshapeAmount > maxReshapeAmount){
                    reshapeAmount = maxReshapeAmount;
                }
            }else{
                reshapeAmount -= dy;
                if(reshapeAmount < -maxReshapeAmount){
                    reshapeAmount = -maxReshapeAmount;
                }

            }

            if(callbackReshaping != null){
                callbackReshaping.onGumReshaping(reshapeAmount, maxReshapeAmount);
            }
            // Restarting the timer here makes the 30 Hz window count from the last applied update.
            lastTouchTime.start();
        }

    }

    private void touchUp() {
        // do nothing

    }

    @Override
    public void onSizeChangeDrawable() {

    }


    @Override
    public void reset() {
        reshapeAmount = 0;
        isTouchStart = false;
        mX = -1;
        mY = -1;
    }

    @Override
    public void draw(Canvas canvas) {
        // nothing to draw
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    interface CallbackReshaping{
        public void onGumReshaping(double amount, double maxAmount);
    }
}
