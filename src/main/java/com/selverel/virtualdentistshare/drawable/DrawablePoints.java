/*
 * Edits a list of marker points stored as fractions of the W×H canvas. Taps add points when
 * canAddNewPts is set, and a single-finger drag moves the point nearest the touch. Instances can
 * be linked through a sync list, so a drag picks the nearest point across all of them and calls
 * onPointsChange on each one. A static allPts list, shared by every instance, holds saved point
 * groups. loadPts and savePts copy between it and points, while LoadAll and SaveAll move it to and
 * from an XML file with one element per group named pts0, pts1 and so on.
 */
package com.selverel.virtualdentistshare.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.virtualdentistshare.utils.TouchEventClickListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class DrawablePoints extends BitmapViewDrawable
{
    public static final String TAG = "DrawablePoints";

    /**
     * Point radius as a fraction of canvas width, e.g. W=1000 gives circles of 6 pixels.
     */
    private static final float POINT_RADII_W = 0.006f;

    /**
     * Static, so every instance and every load or save works on the same groups; reset does not
     * clear it.
     */
    public static ArrayList<ArrayList<Vector2D>> allPts = new ArrayList<ArrayList<Vector2D>>();
    private static SAXBuilder builder = new SAXBuilder();
    private static Document document;
    private static Element rootNode;
    private static final String XML_ROOT_NAME = "DrawablePoints";

    static {
        // do not resolve external entities when reading point files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * Each point holds x and y as fractions of W and H, not pixels.
     */
    public ArrayList<Vector2D> points = new ArrayList<Vector2D>();
    public boolean canAddNewPts = false;
    public boolean canDrag = true;

    private TouchEventClickListener clickListener = new TouchEventClickListener();

    /**
     * When sycOn is set and sycList is not empty, finger-down searches the points of every list
     * member instead of only this one's.
     */
    protected boolean sycOn = false;
    protected ArrayList<DrawablePoints> sycList = new ArrayList<DrawablePoints>();
    /**
     * Refers to the actual Vector2D inside a points list, so dragging changes that list in place.
     */
    private Vector2D targetPoint = null;
    /**
     * Last touch position in canvas pixels, used to turn each move into a fraction-sized delta.
     */
    private Vector2D touchPoint = new Vector2D();
    Vector2D moveDis = new Vector2D();

    /*
     * load all the pts into allPts, returns the number of loaded groups or -1
     */
    public static int LoadAll(String xmlFilePath) {
        if(xmlFilePath == null) {
            return -1;
        }

        File xmlFile = new File(xmlFilePath);
        if(!xmlFile.exists() ) {
            return -1;
        }

        try {
            int ptsGroupNum = 0;
            document = builder.build(xmlFile);
            rootNode = document.getRootElement();
            // Groups must be numbered from pts0 without gaps: reading stops at the first missing
            // index, and a file without pts0 gives -1.
            Element curElement = rootNode.getChild( "pts" + Integer.toString(ptsGroupNum) );

            if(curElement == null) {
                return -1;
            }

            while(curElement != null) {
                List pts = curElement.getChildren("Vector2D");
                Element tmp = null;
                Vector2D curVec2D = null;
                ArrayList<Vector2D> curList = new ArrayList<Vector2D>();

                for(int i=0; i<pts.size(); i++) {
                    tmp = (Element)pts.get(i);
                    // An x or y that is missing or not a number throws out of LoadAll, since only
                    // IOException and JDOMException are caught.
                    float tx = Float.parseFloat(tmp.getChildText("x"));
                    float ty = Float.parseFloat(tmp.getChildText("y"));
                    curVec2D = new Vector2D(tx, ty);
                    curList.add(curVec2D);
                }

                // Groups are appended to whatever allPts already holds, so loading twice without
                // removing groups repeats them.
                allPts.add(curList);

                ptsGroupNum = ptsGroupNum + 1;
                curElement = rootNode.getChild( "pts" + Integer.toString(ptsGroupNum) );
            }
            // After the loop ptsGroupNum is the count of groups read, e.g. pts0 to pts2 give 3.
            return ptsGroupNum;
        }
        catch(IOException io) {
            io.printStackTrace();
            return -1;
        }
        catch(JDOMException jdomex) {
            jdomex.printStackTrace();
            return -1;
        }
    }

    /*
     * save all the pts to xml
     */
    public static void SaveAll(String xmlFilePath) {
        if(xmlFilePath == null) {
            return;
        }

        File xmlFile = new File(xmlFilePath);
        // Output goes first to a sibling file with a .tmp suffix, which is then renamed over the
        // target.
        File tmpFile = new File(xmlFilePath + ".tmp");

        rootNode = new Element(XML_ROOT_NAME);
        document = new Document(rootNode);

        try {
            for(int i=0; i<allPts.size(); i++) {
                ArrayList<Vector2D> curPoints = allPts.get(i);

                // Element names follow the list index, pts0, pts1 and so on, which is the
                // numbering LoadAll reads back.
                Element curElement = new Element("pts" + Integer.toString(i));
                rootNode.addContent(curElement);

                for(int j=0; j<curPoints.size(); j++) {
                    Element tVec2D = new Element("Vector2D");
                    Element tX = new Element("x");
                    tX.setText(Float.toString(curPoints.get(j).x));
                    tVec2D.addContent(tX);

                    Element tY = new Element("y");
                    tY.setText(Float.toString(curPoints.get(j).y));
                    tVec2D.addContent(tY);

                    curElement.addContent(tVec2D);
                }
            }

            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());
            FileWriter writer = new FileWriter(tmpFile);
            try {
                xmlOutput.output( document, writer);
            } finally {
                writer.close();
            }
            // The old file goes only once the new one is written in full.
            if(xmlFile.exists() ) {
                xmlFile.delete();
            }
            tmpFile.renameTo(xmlFile);
        } catch(IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Removing a group shifts later groups down by one, so their indices and their pts names on
     * the next save change.
     */
    public static boolean RemovePts(int index) {
        if(index>=0 && index<allPts.size()) {
            allPts.remove(index);
            return true;
        }
        return false;
    }

    public void setSyc(boolean sycOn) {
        this.sycOn = sycOn;
    }

    public void addSycItem(DrawablePoints item) {
        // The first linked item also puts this instance at the head of the list, so its own points
        // take part in the shared search; duplicates are not checked.
        if(sycList.isEmpty()) {
            sycList.add(this);
        }
        sycList.add(item);
    }

    /**
     * Empty hook, called on each sync list member while a point is dragged in sync mode;
     * subclasses can override it to react.
     */
    public void onPointsChange(){}

    public boolean loadPts(int index) {
        if(index>=0 && index<allPts.size()) {
            deepCopyPtsFrom(allPts.get(index));
            invalidateSelf();
            return true;
        }

        return false;
    }

    /*
     * index == allPts.size() appends a new group,
     * a smaller index overwrites the existing group
     */
    public boolean savePts(int index) {

        boolean ret = true;
        // E.g. with three groups, index 3 appends, 0 to 2 overwrite and 4 or -1 return false.
        if(index>=0 && index<= allPts.size() ) {
            if(index == allPts.size()) {  // append a new group
                allPts.add(getDeepCopyPts());
            } else {
                // Overwriting reuses the stored list object, clearing it and filling it with
                // copies.
                deepCopyPtsTo(allPts.get(index));
            }
        } else {
            ret = false;
        }

        return ret;
    }

    public DrawablePoints(int W, int H) {
        super(W, H);
        init();
    }

    /*
     * copy the given pts into points
     */
    public void deepCopyPtsFrom(ArrayList<Vector2D> pts) {
        points.clear();

        for(int i=0; i<pts.size(); i++) {
            // Each point is copied, so later drags never change the stored group.
            points.add(new Vector2D(pts.get(i) ));
        }
    }

    public void deepCopyPtsTo(ArrayList<Vector2D> pts) {
        pts.clear();

        for(int i=0; i<points.size(); i++) {
            pts.add(new Vector2D(points.get(i) ));
        }
    }

    /*
     * get a deep copy pts
     */
    public ArrayList<Vector2D> getDeepCopyPts() {
        ArrayList<Vector2D> ret = new ArrayList<Vector2D>();

        for(int i=0; i<points.size(); i++) {
            ret.add(new Vector2D(points.get(i)) );
        }

        return ret;
    }

    public void removeLastPts() {
        if(!points.isEmpty()) {
            points.remove(points.size()-1);
            invalidateSelf();
        }
    }

    public boolean onTouchDrawable(TouchEvent event)
    {
        boolean ret = false;
        // Only a single pointer with canDrag set edits points; a second finger, or dragging turned
        // off, drops the current target.
        if (event.getPointerCount() == 1 && canDrag) {
            // Every such event also goes to the click listener, whose callback adds a point on a
            // tap.
            clickListener.onTouchEventClick(event);
            setTouchEvent(event.getX(0), event.getY(0), event.getLastAction());
            ret = true;
        } else {
            cancelTouchEvent();
            ret = false;
        }
        invalidateSelf();
        return ret;
    }

    public void onSizeChangeDrawable()
    {
    }

    public void reset()
    {
        points.clear();
        canAddNewPts = false;
        canDrag = true;
        sycOn = false;
        sycList.clear();
    }

    public void draw(Canvas canvas) {
        if( points != null ) {
            drawPoints(canvas, points, W, H, POINT_RADII_W);
        }
    }

    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    public void setAlpha(int alpha)
    {
    }

    public void setColorFilter(ColorFilter cf)
    {

    }

    private void init() {
        clickListener.setListener(new TouchEventClickListener.ClickListener() {
            @Override
            public void onTouchEventClick(Vector2D position) {
                if(canAddNewPts) {
                    // Tap positions arrive in pixels and are stored as fractions, e.g. (300, 150)
                    // on a 600×300 canvas becomes (0.5, 0.5).
                    points.add(new Vector2D(position.x/W, position.y/H));
                }
                reDraw();
            }
        });
        clickListener.useTime = true;
    }

    public void drawPoints(Canvas canvas, List<Vector2D> ppList, int W, int H, float radii_w){
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        // Black outlines are drawn first, and red fills of the same radius go over them.
        for(int i=0; i<ppList.size(); i++) {
            canvas.drawCircle(W*ppList.get(i).x, ppList.get(i).y*H, W*radii_w, paint);
        }

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        for(int i=0; i<ppList.size(); i++) {
            canvas.drawCircle(W*ppList.get(i).x, ppList.get(i).y*H, W*radii_w, paint);
        }

        // During a drag the raw touch point, already in pixels, is marked red and the picked point
        // magenta, joined by a faint yellow line as wide as a marker's diameter; alpha 30 of 255
        // keeps it translucent.
        if(targetPoint != null && touchPoint != null) {
            canvas.drawCircle(touchPoint.x, touchPoint.y, W*radii_w, paint);

            paint.setColor(Color.MAGENTA);
            canvas.drawCircle(targetPoint.x*W, targetPoint.y*H, W*radii_w, paint);

            paint.setColor(Color.YELLOW);
            paint.setAlpha(30);
            paint.setStrokeWidth(W*radii_w*2);
            canvas.drawLine(W*targetPoint.x, H*targetPoint.y, touchPoint.x, touchPoint.y, paint);
        }
    }

    private void setTouchEvent(float x, float y, int actionType) {
        // Only down, move and up change state; other actions just redraw.
        if(actionType == MotionEvent.ACTION_DOWN) {
            fingerDown(x, y);
        } else if(actionType == MotionEvent.ACTION_MOVE) {
            fingerMove(x, y);
        } else if(actionType == MotionEvent.ACTION_UP) {
            fingerUp(x, y);
        }
        invalidateSelf();
    }

    private void cancelTouchEvent() {
        targetPoint = null;
    }

    private void fingerDown(float x, float y) {

        float dis = -1;
        Vector2D tmp = new Vector2D();
        touchPoint.set(x, y);
        targetPoint = null;

        float cur_dis;

        // In sync mode dis starts at -1 to mark that no candidate is chosen yet, and the first
        // non-null point sets it.
        if(sycOn && !sycList.isEmpty() ) {
            ArrayList<DrawablePoints> dpList = sycList;
            ArrayList<Vector2D> tmpPts = new ArrayList<Vector2D>();

            for(int j=0; j<dpList.size(); j++) {
                tmpPts = dpList.get(j).points;
                for(int i=0; i<tmpPts.size(); i++) {
                    if(tmpPts.get(i) != null) {
                        tmp.set(W*tmpPts.get(i).x,  tmpPts.get(i).y*H);

                        // Keeps the point with the smallest dis2 to the touch; on a tie the
                        // earlier point stays.
                        cur_dis = touchPoint.dis2(tmp);
                        if(dis < 0) {
                            dis = cur_dis;
                            targetPoint = tmpPts.get(i);
                        } else {
                            if(cur_dis < dis) {
                                dis = cur_dis;
                                targetPoint = tmpPts.get(i);
                            }
                        }
                    }
                }
            }
        } else {
            // Without sync only this instance's points are searched; an empty list leaves
            // targetPoint null, so later moves do nothing.
            for(int i=0; i<points.size(); i++) {
                if(points.get(i) != null) {
                    tmp.set(W*points.get(i).x,  points.get(i).y*H);

                    cur_dis = touchPoint.dis2(tmp);
                    if(i == 0) {
                        dis = cur_dis;
                        targetPoint = points.get(0);
                    } else {
                        if(cur_dis < dis) {
                            dis = cur_dis;
                            targetPoint = points.get(i);
                        }
                    }
                }
            }
        }

        invalidateSelf();
    }

    private void fingerMove(float x, float y) {
        if(targetPoint != null) {
            // Pixel movement since the last event is scaled to fractions, e.g. moving 50 pixels
            // right on W=1000 adds 0.05 to x.
            moveDis.set((x - touchPoint.x)/W, (y - touchPoint.y)/H);
            targetPoint.add(moveDis);
            // The next delta is measured from here, not from the finger-down spot.
            touchPoint.set(x, y);

            if(sycOn && !sycList.isEmpty()) {
                for(int j=0; j<sycList.size(); j++) {
                    sycList.get(j).onPointsChange();
                }
            }
            invalidateSelf();
        }
    }

    private void fingerUp(float x, float y) {
        // Up only ends the drag, and the moved point keeps its new position.
        targetPoint = null;
        invalidateSelf();
    }

    private void reDraw() {
        invalidateSelf();
    }
}
