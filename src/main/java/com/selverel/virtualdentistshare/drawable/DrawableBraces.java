/*
 * Places one brace image on each tooth point held by the DrawablePoints base and draws the braces,
 * joined by a grey gradient wire, inside a mouth mask path. setBracesType, changeBraceColor and
 * point edits all lead to updateBraceImage. It rebuilds the MatrixDrawable list when the point
 * count or brace type changes, sorts the points by x, fades each brace's alpha toward the ends of
 * the row, and sizes, rotates and skews each brace from its neighbours. Points are stored as
 * fractions and scaled by W and H to pixels. draw shows the points and the braces separately, as
 * chosen by setShowDrawable.
 */
package com.selverel.virtualdentistshare.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.utils.MatrixDrawable;

import java.util.ArrayList;

public class DrawableBraces extends DrawablePoints{
    private static final String TAG = "DrawableBraces";
    private Context ctx=null;
    public final static int BRACE_METAL =    0;
    public final static int BRACE_DAMON=     1;
    public final static int BRACE_CLEAR=     2;
    public final static int BRACE_NONE=     -1;
    /**
     * Starts as BRACE_NONE; while it holds, updateBraceImage builds no braces.
     */
    private int braceType = BRACE_NONE;
    /**
     * Dirty flags read by updateBraceImage; braceTypeChanged forces the brace list to be rebuilt
     * and is cleared once that is done.
     */
    private boolean braceTypeChanged = false;
    private boolean braceColorChanged = false;
    private Path maskPath = new Path();
    boolean showTopBraces = true;
    boolean showBottomBraces = true;
    private int braceColor = 0;
    /**
     * Ligature overlay loaded once in the constructor and shared by every metal brace; other brace
     * types get no overlay.
     */
    private Drawable braceOverlayer = null;
    /**
     * One MatrixDrawable per entry of points, in the same index order, so index i of both lists
     * refers to the same tooth.
     */
    private ArrayList<MatrixDrawable> teethBraces = new ArrayList<MatrixDrawable>();
    private static final int N_MAX_TEETH = 5;
    private int numberOfTeeth = 0;
    private boolean touchActive = false;
    private boolean showPoint = false;
    private boolean showBrace = false;
    /**
     * Average x span per tooth in normalized units, set by updateBraceImage and used for the wire
     * thickness.
     */
    private float lineSize = 0;

    public DrawableBraces(int W, int H, Context ctx){
        super(W, H);
        this.ctx = ctx;
        this.braceOverlayer = ctx.getResources().getDrawable(R.drawable.brace_metal_ligature);

    }

    // set the brace type and color
    public void setBracesType(int type, int color){
        if(braceType != type){
            braceType = type;
            // need to set the brace type change flag to be true
            braceTypeChanged = true;
        }
        if(braceColor != color){
            braceColor = color;
            braceColorChanged = true;
        }
        // Each call ends in updateBraceImage even when neither value changed, so the layout is
        // always recomputed.
        updateBraceImage();
    }

    // change the braces color
    public void changeBraceColor(int color){
        if(braceColor != color){
            braceColor = color;
            braceColorChanged = true;
        }
        updateBraceImage();
    }

    public void setShowDrawable(boolean showPoint, boolean showBrace) {
        this.showPoint = showPoint;
        this.showBrace = showBrace;
        invalidateSelf();
    }

    public void setTouchActive(boolean isActive){
        touchActive = isActive;
        // canDrag is inherited; setting it together with touchActive lets the base class drag
        // points only while touch is enabled.
        canDrag = isActive;
    }

    public void setMaskPath(Path maskPath){
        // Copies the given path into the owned maskPath, so later changes to the caller's path do
        // not alter the clip.
        this.maskPath.set(maskPath);
    }

    public Drawable getCurBracesDrawable(int braceType){
        Drawable curBracesDrawable = null;
        // Any type other than the three known ones, including BRACE_NONE, yields null.
        switch(braceType){
            case BRACE_METAL:
                curBracesDrawable = ctx.getResources().getDrawable(R.drawable.brace_metal);
                break;
            case BRACE_DAMON:
                curBracesDrawable = ctx.getResources().getDrawable(R.drawable.brace_damon);
                break;
            case BRACE_CLEAR:
                curBracesDrawable = ctx.getResources().getDrawable(R.drawable.brace_clear);
                break;
        }
        return curBracesDrawable;
    }

    /**
     * Linearly interpolates the wire's y at x between the two points that bracket it, which
     * requires points sorted by x as bubbleSortList leaves them. Returns -1 when x is before the
     * first point or at or after the last one.
     */
    public float getYValue(int x){
        if(x < points.get(0).x || x >= points.get( numberOfTeeth -1).x){
            return -1;
        }
        int idx = -1;
        // idx ends as the last point whose x is not greater than x; since x is below the last
        // point's x, idx + 1 stays in range.
        for(int i = 0; i < numberOfTeeth; i++){
            if(x >= points.get(i).x){
                idx = i;
            }else{
                break;
            }
        }
        assert(idx != -1);
        Vector2D pt1 = points.get(idx);
        Vector2D pt2 = points.get(idx + 1);
        // Example: points (2, 10) and (4, 14) give m = 2 and b = 6, so x = 3 yields y = 12.
        float m = (pt2.y - pt1.y) / (pt2.x - pt1.x);
        float b = pt1.y - m * pt1.x;
        float y = m * x + b;
        return y;
    }

    public void bubbleSortList(){
        // Sorting is skipped unless every point has a brace, and on an empty list.
        if(points.size() != teethBraces.size()){
            return;
        }
        if(points.isEmpty()){
            return;
        }
        // Points whose x values differ by 0.01 or less count as already in order and are never
        // swapped.
        float thershold_val = 1e-2f;
        boolean swapped = false;
        Vector2D l = null;
        Vector2D r = null;
        Vector2D tmp = new Vector2D();
        int n = points.size();
        do{
            swapped = false;
            for(int i = 1; i < n; i++){
                l = points.get(i - 1);
                r = points.get(i);
                if((l.x - r.x) > thershold_val){
                    // The swap copies coordinates through tmp instead of exchanging list entries,
                    // so each Vector2D object stays at its index.
                    tmp.set(l);
                    l.set(r);
                    r.set(tmp);
                    swapped = true;
                }
            }
            // Each pass moves the largest remaining x to position n - 1, so the next pass can stop
            // one element earlier.
            n--;
        }while(swapped);
    }

    public void updateBraceImage(){
        ArrayList<Vector2D> pts = points;
        final ArrayList<MatrixDrawable> braces = teethBraces;
        // numberOfTeeth is refreshed from points on every call; with at most one point there is
        // nothing to lay out.
        numberOfTeeth = points.size();

        if(numberOfTeeth <= 1){
            return;
        }
        // Braces are recreated from scratch when the point count changed or a new type was chosen,
        // each placed at its point scaled to pixels.
        if((points.size() != teethBraces.size()) || braceTypeChanged){
            if(braceType == BRACE_NONE){
                return;
            }
            teethBraces.clear();
            for(int i = 0; i < points.size(); i++){
                Drawable curDrawable = getCurBracesDrawable(braceType);
                Vector2D curPts = points.get(i);
                if(braceType == BRACE_METAL){
                    teethBraces.add(new MatrixDrawable(curDrawable, braceOverlayer, (int)(curPts.x * W), (int)(curPts.y * H)));
                }else{
                    teethBraces.add(new MatrixDrawable(curDrawable, null,  (int)(curPts.x * W), (int)(curPts.y * H)));
                }

            }
            braceTypeChanged = false;
        }
        // Only metal braces carry a colourable ligature overlay, so colour changes apply to them
        // alone.
        if(braceColorChanged && (braceType == BRACE_METAL)){
            // need to reset the braces color
            for(int i = 0; i < teethBraces.size(); i++){
                teethBraces.get(i).setOverlayerColor(braceColor);
            }
        }
        // sort the points and teeth braces to make sure they are in order
        bubbleSortList();

        float min_x = points.get(0).x;
        float max_x = points.get(points.size() - 1).x;
        float diff = max_x - min_x;
        float base_alpha = 0.4f;
        // Alpha rises linearly from 0.4 at either end of the row to 1.0 at its middle. Example: x
        // from 0.2 to 0.6 gives diff 0.4 and deltaAlpha 3, so a point at 0.3 gets (0.1 × 3 + 0.4)
        // × 255 = 178.
        float deltaAlpha = (1 - base_alpha) / (diff / 2);
        lineSize = diff / numberOfTeeth;
        for(int i = 0; i < pts.size(); i++){
            float x = pts.get(i).x;
            if(x - min_x < diff / 2){
                int alpha = (int)(((x - min_x) * deltaAlpha + base_alpha) * 255 );
                braces.get(i).setAlpha(alpha);
            }else{
                int alpha = (int)(((max_x - x) * deltaAlpha + base_alpha) * 255);
                braces.get(i).setAlpha(alpha);
            }
        }


        pts = points;
        final int max = numberOfTeeth;
        int largestWidth = -1;
        final Vector2D pt1 = new Vector2D();
        final Vector2D pt2 = new Vector2D();
        // compute each of the braces location with proper rotation and skew
        for(int i = 0; i < max; i++){
            // Each brace's direction comes from its two neighbours; the first and last braces use
            // the segment to their single neighbour.
            if(i == 0){
                pt2.set(pts.get(i + 1));
                pt1.set(pts.get(i));
            }else if(i == max - 1){
                pt2.set(pts.get(i));
                pt1.set(pts.get(i - 1));
            }else{
                pt2.set(pts.get(i + 1));
                pt1.set(pts.get(i - 1));
            }

            pt1.set(pt1.x * W, pt1.y * H);
            pt2.set(pt2.x * W, pt2.y * H);

            float distX = pt2.x - pt1.x;
            float distY = pt2.y - pt1.y;

            float angle = (float)Math.atan2(distY, distX);
            // A quarter of the neighbour span sets the brace size; end braces span only one gap,
            // so doubling keeps them comparable. Example: interior neighbours 200 px apart give
            // dist 50 and a metal width of 60.
            float dist = (float)(Math.sqrt(distX * distX + distY * distY) * 0.25);
            if(i == 0 || i == max - 1){
                dist *= 2;
            }
            int width = 0;
            if(braceType == BRACE_METAL){
                width = (int)(dist * 1.2f);
            }else if(braceType == BRACE_DAMON){
                width = (int)dist;
            }else if(braceType == BRACE_CLEAR){
                width = (int)(dist * 1.3f);
            }
            if(largestWidth < width){
                largestWidth = width;
            }
            // current braces image drawable
            Drawable braceImage = getCurBracesDrawable(braceType);

            // The height keeps the image's aspect ratio at the chosen width.
            Vector2D braceSize = new Vector2D(width, (braceImage.getIntrinsicHeight() * width / braceImage.getIntrinsicWidth()));

            MatrixDrawable cur = braces.get(i);
            // reset the matrix
            cur.matrix.reset();
            // need to compute brace position on the pts list
            Rect curBounds = new Rect((int)(pts.get(i).x * W - braceSize.x / 2), (int) (pts.get(i).y * H - braceSize.y / 2),
                    (int)(pts.get(i).x * W + braceSize.x / 2), (int)(pts.get(i).y  * H + braceSize.y / 2));
            cur.setBounds(curBounds);
            // Rotation uses the atan2 angle converted to degrees, and the same radian value then
            // serves as the horizontal skew factor.
            cur.matrix.preRotate((float)(angle * 180 / Math.PI));
            cur.matrix.preSkew(angle, 0);
        }
        invalidateSelf();
    }

    /**
     * Draws a grey wire segment between the centres of each pair of neighbouring braces, its alpha
     * fading from the start brace's getOpacity value to the end brace's.
     */
    public void drawGradientLine(Canvas canvas){
        Paint paint = new Paint();
        for(int i = 1; i < teethBraces.size(); i++){
            MatrixDrawable start = teethBraces.get(i - 1);
            MatrixDrawable end = teethBraces.get(i);
            int startA = start.getOpacity();
            int endA = end.getOpacity();
            Shader linearGradient = new LinearGradient(start.centerX, start.centerY, end.centerX, end.centerY,
                    Color.argb(startA, 119, 119, 119),
                    Color.argb(endA, 119, 119, 119),
                    Shader.TileMode.MIRROR);
            paint.setShader(linearGradient);
            paint.setStyle(Paint.Style.STROKE);
            // The thickness is a twelfth of the per-tooth span in pixels; for example diff 0.4
            // over 5 teeth gives 0.08, and with W = 1000 about 6.7 px.
            paint.setStrokeWidth(lineSize * W / 12);
            paint.setAntiAlias(true);
            canvas.drawLine(start.centerX, start.centerY, end.centerX, end.centerY, paint);
        }

    }

    @Override
    public void onPointsChange(){
        // Braces are laid out again only when the inherited canAddNewPts flag is false; otherwise
        // only a redraw is requested.
        if(!canAddNewPts){
            updateBraceImage();
        }
        invalidateSelf();
    }

    @Override
    public boolean onTouchDrawable(TouchEvent event){
        boolean ret = false;
        // Touch reaches the base class only while active, and a handled event may have moved
        // points, so the braces are laid out again.
        if(touchActive){
           ret = super.onTouchDrawable(event);
        }
        if(ret){
            // update braces and opacity
            onPointsChange();
        }
        return ret;
    }

    @Override
    public void onSizeChangeDrawable(){
        super.onSizeChangeDrawable();
    }


    @Override
    public void reset(){
        // Returns to the untyped state, so the next setBracesType rebuilds the braces from
        // scratch.
        super.reset();
        teethBraces.clear();
        touchActive = false;
        numberOfTeeth = 0;
        this.braceColor = 0;
        braceType = BRACE_NONE;
        braceTypeChanged = false;
        braceColorChanged = false;
        maskPath.reset();
    }

    @Override
    public void draw(Canvas canvas){
        if(showPoint){
            super.draw(canvas);
        }
        if(showBrace) {
            // The clip confines both the wire and the braces to the mask; the wire is drawn first
            // so the braces cover it.
            canvas.clipPath(maskPath, Region.Op.INTERSECT);
            drawGradientLine(canvas);

            for (int i = 0; i < teethBraces.size(); i++) {
                MatrixDrawable cur = teethBraces.get(i);
                cur.draw(canvas);
            }
        }
    }

    public void setOverlayerVisibility(boolean visibility){
        // Only braces that exist at the time of the call are changed.
        for(int i = 0; i < teethBraces.size(); i++){
            MatrixDrawable cur = teethBraces.get(i);
            cur.setOverlayerVisilibity(visibility);
        }
    }




}
