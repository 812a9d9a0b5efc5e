/*
 * Lets the user paint freehand strokes over a photo, with colours sampled from the image under the
 * finger. In drill mode a stroke carries forward the darkest colour met so far, and in fill mode
 * the brightest. Touch events build the current stroke as a list of PtInfo, which draw shows live;
 * on release the stroke is added to ptsList and rasterized into the transparent pathImg overlay.
 * Every segment is drawn as an opaque gradient between its endpoints' colours, clipped to the mask
 * path. Undo drops the last stroke and repaints the overlay from the rest, so ptsList holds the
 * strokes and pathImg is rebuilt from it.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.thread.RestartableThread;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.utils.Timer;
import com.selverel.virtualdentistshare.utils.UndoControl;

import java.util.ArrayList;

public class DrawableDrillFill extends BitmapViewDrawable implements UndoControl.UndoInterface {
    private static final String TAG = "DrawableDrillFill";
     private static final float TOUCH_TOLERANCE = 2;
     private Bitmap  backgroundImg;
     private Bitmap  pathImg;
     private Path maskPath;

     /**
      * Colour carried by the current stroke and its brightness score (red + green + blue),
      * compared with each newly sampled pixel.
      */
     private int mColor;
     private int c_mColor;
     //
     private boolean isActive;

     // every finished drawing line, stored as its list of points
     private ArrayList<ArrayList<PtInfo>> ptsList;

     private boolean isTouchStart;

     // brush size
     private float brushSize;

     // is turned on drill is true
     private boolean isDrill;
     private RectF maskBounds;

     /**
      * Last touch position; -1 means no stroke is in progress and makes touchMove ignore events.
      */
     private float mX, mY;

    /**
     * Points of the stroke being drawn; null when no finger is down.
     */
    private ArrayList<PtInfo> mPath;

     private Timer lastTouchTime;

    // This is the paint for the current image path
    private Paint pathPaint;
     // paint used to draw the path bitmap
     private Paint bitmapPaint;

     // brush size small
     private float smallSize;

     // brush size middle
     private float midSize;

     // brush size large
     private float largeSize;

     Timer mTimer = new Timer();

     public DrawableDrillFill(int W, int H){
        super(W, H);
        backgroundImg = null;
        pathImg = null;
        maskPath = new Path();
        maskBounds = new RectF();
        isActive = false;
        ptsList = new ArrayList<ArrayList<PtInfo>>();
        isTouchStart = false;
        brushSize = 4f;
        isDrill = true;
        mX = -1;
        mY = -1;
         mPath = null;
        lastTouchTime = new Timer();
        pathPaint = new Paint();
        bitmapPaint = new Paint();

        init();
    }

    public void setCurImg(Bitmap curImg){
         // A new overlay is created only for a different bitmap, so passing the same one again
         // keeps existing paint. After reset backgroundImg is null, so any bitmap creates a fresh
         // overlay.
         if(curImg != backgroundImg){
             backgroundImg = curImg;
             pathImg = Bitmap.createBitmap(curImg.getWidth(), curImg.getHeight(), Bitmap.Config.ARGB_8888);
             pathImg.eraseColor(Color.TRANSPARENT);
         }
    }

    public void setMaskPath(Path maskPath){
        this.maskPath.set(maskPath);
        maskPath.computeBounds(this.maskBounds, true);
        // Brush sizes scale with the mask width; an 800 px wide mask gives 10, 16 and about 26.7
        // px. Until this runs, all three sizes are 0.
        smallSize = maskBounds.width() / 80f;
        midSize = maskBounds.width() / 50f;
        largeSize = maskBounds.width() / 30f;
    }

    public void setBrushSize(int size) {

        // Values other than 0, 1 and 2 leave the brush size unchanged; a new size applies only to
        // points added afterwards, since each PtInfo stores its own width.
        switch (size) {
            case 0: brushSize = smallSize;  break;
            case 1: brushSize = midSize;    break;
            case 2: brushSize = largeSize;  break;
        }
    }

    public void setActive(boolean active) {
    isActive = active;
    }

    public void setIsDrill(boolean isDrill){
        this.isDrill = isDrill;
    }

    /**
     * Drops every stroke and the overlay's pixels, and leaves the tool active; pathImg must exist,
     * so setCurImg has to have run since the last reset.
     */
    public void clearDraw(){
         for(int i = 0; i < ptsList.size(); i++){
             ptsList.get(i).clear();
         }
         mPath = null;
         ptsList.clear();
         pathImg.eraseColor(Color.TRANSPARENT);
         isActive = true;
        invalidateSelf();
    }

    /**
     * Repaints strokes in list order, so later strokes cover earlier ones as they did when first
     * drawn.
     */
    public void redrawAllPath(){
         if(pathImg != null){
             pathImg.eraseColor(Color.TRANSPARENT);
             Canvas canvas = new Canvas(pathImg);
             for(int i = 0; i < ptsList.size(); i++){
                 drawPts(ptsList.get(i), canvas, true);
             }
         }
    }

    private void init() {
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        // reset also configures pathPaint with brushSize, so brushSize must be assigned before
        // init runs.
        reset();
    }

    @Override
    public boolean onTouchDrawable(TouchEvent event) {
        // Touches are ignored until the tool is activated and a background image is set.
        if(!isActive || backgroundImg == null){
            return false;
        }
       mTimer.start();
        boolean ret = false;
        float x = event.getX(0);
        float y = event.getY(0);

        // A second finger or a point outside the image ends any stroke in progress; the bounds
        // check also keeps the getPixel calls inside the bitmap.
        if (event.getActivePointerCount() > 1 || x < 0 || y < 0 || (int) x >= backgroundImg.getWidth() || (int) y >= backgroundImg.getHeight()) {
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
        Log.d(TAG, "use time:" + mTimer.seconds());
        return ret;
    }



    /**
     * Reads the overlay first, so strokes over painted areas pick up painted colours; a pixel
     * value of 0, where nothing is painted, falls back to the photo.
     */
    private int getCurPixel(double x_, double y_){
        int x = (int)x_;
        int y = (int)y_;
        int color = backgroundImg.getPixel(x, y);

        int color2 = pathImg.getPixel(x, y);
        if(color2 == 0){
            color2 = color;
        }
        return color2;
    }

    private void touchStart(float x, float y) {
        mX = x;
        mY = y;
        int color = getCurPixel(x, y);
        mColor = color;
        c_mColor = Color.red(color) + Color.green(color) + Color.blue(color);
         mPath = new ArrayList<PtInfo>();
        Log.d(TAG, "new line");
         // The stroke starts with two points at the touch position, so a tap without movement
         // still has one segment for drawPts.
         mPath.add(new PtInfo(x, y, Color.TRANSPARENT, brushSize));
         mPath.add(new PtInfo(x, y, color, brushSize));
        // One undo step is registered for each new stroke; doUndo removes the most recent stroke.
        saveUndo();
    }

    private void touchMove(float x, float y) {
        if(mX < 0 || mY < 0 || mPath == null){
            return;
        }
        int color = getCurPixel(x, y);
        int c_cur = Color.red(color) + Color.green(color) + Color.blue(color);
        // This parses as (c_cur > c_mColor) ^ isDrill. Drilling follows the darkest pixel met so
        // far, ties included, while filling follows the brightest. The score is red + green + blue.
        if(c_cur > c_mColor ^ isDrill){
            c_mColor = c_cur;
            mColor = color;
        }
         // Each point records the current extreme colour, not the pixel under it, so the colour
         // along a stroke changes only when a new extreme is met.
         mPath.add(new PtInfo(x, y, mColor, brushSize));
        mX = x;
        mY = y;
    }

    private void touchUp() {
        // addNewPath ignores a null or empty list, so a touchUp after the stroke has ended does
        // nothing.
        addNewPath( mPath);
        mPath = null;
    }

    @Override
    public void onSizeChangeDrawable() {
    }

    @Override
    public void reset() {
        // reset all the paths
        isActive = false;
        mX = -1;
        mY = -1;
        backgroundImg = null;
        pathImg = null;
        for(int i = 0; i < ptsList.size(); i++){
            ptsList.get(i).clear();
        }
         mPath = null;
        ptsList.clear();

        pathPaint.reset();
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(false);
        pathPaint.setColor(Color.RED);
        pathPaint.setAlpha(255);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.MITER);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(brushSize);
        maskPath.reset();
    }

    @Override
    public void draw(Canvas canvas) {
        if (pathImg != null) {
            canvas.drawBitmap(pathImg, 0, 0, bitmapPaint);
        }
        // The unfinished stroke is drawn straight onto the target canvas above the overlay; it
        // reaches pathImg only on touchUp.
        if(mPath != null && !mPath.isEmpty()){
            // if the touch is active, draw the path of current touch
        drawPts(mPath, canvas, true);
        }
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

    private void drawPts(ArrayList<PtInfo> pts, Canvas canvas, boolean noAlpha ){
        if(pathPaint == null || pts == null)
            return;
        // save and restore bracket the clip so it does not outlast this stroke.
        canvas.save();
        if(!maskPath.isEmpty())
            canvas.clipPath(maskPath);

        // A one-point list is drawn as a dot in that point's colour and width.
        if(pts.size() == 1){
            final PtInfo curInfo = pts.get(0);
            pathPaint.setColor(curInfo.color);
            pathPaint.setAlpha(255);
            pathPaint.setStrokeWidth(curInfo.brushSize);
            canvas.drawPoint(curInfo.x, curInfo.y, pathPaint);
            canvas.restore();
            return;
        }

        for(int i = 0; i < pts.size() - 1; i++){
            final PtInfo curInfo = pts.get(i);
            final float x = curInfo.x;
            final float y = curInfo.y;
            final float px = pts.get(i + 1).x;
            final float py = pts.get(i + 1).y;
            // OR-ing in this mask makes each gradient colour fully opaque, whatever alpha is
            // stored.
            int alphaBit = 0xFF000000;

            LinearGradient lineGrandient = new LinearGradient(x, y, px, py,
                    alphaBit | curInfo.color,
                    alphaBit | pts.get(i+1).color,
                    Shader.TileMode.CLAMP);
            pathPaint.setShader(lineGrandient);
            pathPaint.setColor(curInfo.color);
            pathPaint.setStrokeWidth(curInfo.brushSize);
            pathPaint.setAlpha(255);
            canvas.drawLine(x, y, px, py, pathPaint);
        }
        canvas.restore();

    }

    private void addNewPath( ArrayList<PtInfo> p){
         if(p == null || p.isEmpty())
            return;
        ptsList.add(p);
        if(pathImg != null){
            Canvas canvas = new Canvas(pathImg);
            drawPts(p, canvas, true);
        }
    }

    @Override
    public void saveUndo() {
        UndoControl.saveUndo(this);
    }

    @Override
    public void doUndo() {
        if(ptsList.isEmpty()){
            return;
        }
        // Only the stroke list changes here; redrawAllPath then rebuilds the overlay from the
        // strokes that remain.
        ptsList.remove(ptsList.size() - 1);
        redrawAllPath();
        invalidateSelf();
    }

    @Override
    public void clearUndo() {

    }


    /**
     * One sampled stroke point, with the colour and width it is drawn with.
     */
    class PtInfo{
         public float x;
         public float y;
         public int color;
         public float brushSize;

         public PtInfo(float x, float y, int color, float brushSize){
            this.x = x;
            this.y = y;
            this.color = color;
            this.brushSize = brushSize;
        }
     }

    class RestartTheard extends RestartableThread {

        @Override
        public void doInThread() {
            // nothing to do
        }
    }

}
