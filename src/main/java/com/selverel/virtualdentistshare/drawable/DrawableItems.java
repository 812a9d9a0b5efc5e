/*
 * Keeps a stack of AccDrawable overlay items centred on the W×H canvas and draws them in list
 * order, so the last one is on top, clipped to an optional mask path. Touches go through
 * onTouchDrawable. It hit-tests from the top item down once per gesture, then feeds every later
 * event to that one item until a finger lifts. Touching an item moves it to the end of the list,
 * so drawing order and color changes follow the most recently touched item. Each added item gets a
 * time-based id, and doUndo removes the item with the largest id.
 */
package com.selverel.virtualdentistshare.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.virtualdentistshare.utils.AccDrawable;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.util.ArrayList;

public class DrawableItems extends BitmapViewDrawable implements UndoControl.UndoInterface
{
    private static final String TAG = "DrawableItems";

    /**
     * Drawing order: index 0 is painted first and the last index ends on top; the last index is
     * also the item that changeCurItemColor recolors.
     */
    private ArrayList<AccDrawable> items = new ArrayList<AccDrawable>();
    private Path maskPath = new Path();

    /**
     * Item that owns the current gesture. getTouchItem sets it, and it is cleared on finger up, on
     * a close-button hit and on reset.
     */
    private AccDrawable target = null;
    private Matrix matrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();

    public DrawableItems(int W, int H) {
        super(W, H);
        reset();
    }

    public void addItem(int itemResID, int closeButtonResID, Context ctx) {
        Drawable imgItem = ctx.getResources().getDrawable(itemResID);
        Drawable imgCloseButton = ctx.getResources().getDrawable(closeButtonResID);
        // New items start at the canvas centre, e.g. W=800, H=600 gives (400, 300).
        AccDrawable acc = new AccDrawable(ctx, imgItem, imgCloseButton, new Vector2D(W/2, H/2));
        addToList(acc);
    }

    public void addItem(Bitmap imgItem, Bitmap imgCloseButton, Context ctx) {
        AccDrawable acc = new AccDrawable(ctx, imgItem, imgCloseButton, new Vector2D(W/2, H/2));
        addToList(acc);
    }

    public void changeCurItemColor(int color) {
        if (items.isEmpty()) {
            return;
        }

        // The last item is either the newest one added or the most recently touched one, because
        // getTouchItem moves a touched item to the end.
        items.get(items.size()-1).changeColor(color);
        invalidateSelf();
    }

    public void changeMode(boolean canEdit) {
        if (canEdit) {
            for (int i=0; i<items.size(); i++) {
                items.get(i).isEdit = true;
            }
        } else {
            for (int i=0; i<items.size(); i++) {
                items.get(i).isEdit = false;
            }
        }
        invalidateSelf();
    }

    public void clearItems() {
        for (int i=0; i<items.size(); i++) {
            items.get(i).clear();
        }

        items.clear();
        // reset also empties the mask path and drops the gesture target, so the next draw is
        // unclipped and shows nothing until items are added again.
        reset();
        invalidateSelf();
    }

    public void setMaskPath(Path maskPath) {
        this.maskPath.set(maskPath);
    }

    private AccDrawable getTouchItem(TouchEvent event, ArrayList<AccDrawable> list) {
        float coordsTmp[] = new float[2];
        float[] pt = {event.getX(0), event.getY(0)};

        // Walks from the end of the list so the topmost drawn item wins where items overlap; the
        // touch point is mapped through each item's matrix before its bounds are tested.
        for (int i=list.size()-1; i>=0; i--) {
            target = list.get(i);
            coordsTmp = getPointerCoords(target.matrix, pt[0], pt[1]);

            // The close button is tested only for a single-pointer touch and before the body
            // bounds, so a tap on it removes the item from the list instead of selecting it.
            if (target.closeBtBounds != null && event.getPointerCount() == 1 && target.closeBtBounds.contains((int)coordsTmp[0], (int)coordsTmp[1])) {
                list.remove(i);
                Log.d(TAG, "close");
                invalidateSelf();
                target = null;
                break;
            } else if (target.bounds.contains((int)coordsTmp[0], (int)coordsTmp[1])) {
                list.add(list.size(), target);
                list.remove(i);
                // move the touched item to the end of the list so it is drawn on top
                break;
            } else {
                target = null;
            }
        }

        return target;
    }

    public boolean onTouchDrawable(TouchEvent event) {
        event.getTotalMatrix(matrix);
        matrix.invert(inverseMatrix);

        boolean ret = false;
        /*
         * when finger lift up, set the target to null
         * when finger pinch up, set the target to null
         */
        if (event.getLastAction() == MotionEvent.ACTION_UP ||
                event.getLastAction() == MotionEvent.ACTION_POINTER_UP) {
            // On lift the target still receives the up event so it can end its gesture, then it is
            // released; the next down runs the hit test again.
            if (target != null) {
                target.onTouch(event);
            }
            target = null;
        } else {
            if (target == null) {
                // No item owns the gesture yet, so hit-test; returning false when every item is
                // missed lets other drawables handle the touch.
                target = getTouchItem(event, items);
                if (target != null) {
                    target.onTouch(event);
                    invalidateSelf();
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                target.onTouch(event);
                invalidateSelf();
                ret = true;
            }
        }

        return ret;
    }

    public void onSizeChangeDrawable() {

    }

    public void reset() {
        items.clear();
        matrix.reset();
        inverseMatrix.reset();
        target = null;
        maskPath.reset();
    }

    public void draw(Canvas canvas) {
        if (!maskPath.isEmpty()) {
            canvas.clipPath(maskPath, Region.Op.INTERSECT);
        }

        for (int i=0; i<items.size(); i++) {
            items.get(i).draw(canvas);
        }
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setAlpha(int alpha) {

    }

    public void setColorFilter(ColorFilter cf) {

    }

    private void addToList(AccDrawable acc) {
        acc.isEdit = true;
        // Ids come from the wall clock, so doUndo treats the largest id as the newest item.
        acc.setItemId(System.currentTimeMillis());
        items.add(acc);
        invalidateSelf();
        saveUndo();
    }

    @Override
    public void saveUndo()
    {
        UndoControl.saveUndo(this);
    }

    @Override
    public void doUndo()
    {
        if(!items.isEmpty() ) {
            long maxId = -1;
            int index = 0;
            // Strict comparison keeps the first index among equal ids, e.g. ids 100, 250, 250
            // remove index 1; an empty list makes undo a no-op.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).itemId > maxId) {
                    maxId = items.get(i).itemId;
                    index = i;
                }
            }
            items.remove(index);
            invalidateSelf();
        }
    }

    @Override
    public void clearUndo()
    {
    }
}
