/*
 * Lays out an array of Drawables as a left-to-right, top-to-bottom grid whose cells are as large
 * as the widest and tallest icon, and reports taps on them to a Delegate. setIcons and
 * onSizeChanged fix iconsPerRow from the view width and centre each icon in its cell through
 * updateBounds, while onMeasure asks for just enough height for all rows. onTouchEvent picks the
 * icon under ACTION_DOWN and shows it pressed; on ACTION_UP, if the finger moved less than a
 * threshold, it calls onSelect, or onDelete while deleting mode is on. In deleting mode onDraw
 * also draws a delete badge on each cell.
 */
package com.selverel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class IconSelectorView extends View {
	
    
	/**
	 * Receives the index into the icons array of a tapped icon; which method runs depends on
	 * isDeleting.
	 */
	public interface Delegate {
		public void onSelect(IconSelectorView selector, int index);
		public void onDelete(IconSelectorView selector, int index);
	};
	
	Delegate delegate;
	/**
	 * Null when there are no icons; setIcons maps an empty array to null as well.
	 */
	Drawable[] icons;

	int iconHorizontalSpacing = 5;
	int iconVerticalSpacing = 5;
	/**
	 * Columns in the current layout; 0 while there are no icons, and onDraw and updateBounds do
	 * nothing then.
	 */
	int iconsPerRow = 0;
	
	boolean deleting = false;
	Bitmap closeBitmap;
	
	IconCallback iconCallback;
	
	public IconSelectorView(Context context) {
        super(context);
        init();
    }
	    
    public IconSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
    	icons = null;
    }
    
    public void setDelegate(Delegate del) {
    	delegate = del;
    }
    
    public void setIcons(Drawable [] _icons) {
    	// Old icons stop calling back into this view before they are replaced.
    	if(icons != null) {
    		for(Drawable d : icons)
    			d.setCallback(null);
    	}
    	icons = _icons == null || _icons.length  == 0 ? null : _icons;
    	// Reset so the cell size is recomputed from the new icons.
    	mIconWidth = mIconHeight = -1;

    	if(icons == null) {
    		invalidate();
    	} else {
    		
    		if(iconCallback == null)
    			iconCallback = new IconCallback();
    		
    		for(Drawable draw : icons)
    			draw.setCallback(iconCallback);
   	
    		// The column count follows the current width; a layout pass fits the height to the
    		// new rows.
    		iconsPerRow = getIconsPerRow(getWidth());
    		updateBounds();
    	}
    	// Re-measures, since the needed height depends on the number of rows.
    	requestLayout();
    }
        
    public void setDeleting(boolean del) {
    	deleting = del;
    	invalidate();
    }
    
    public boolean isDeleting() {
    	return deleting;
    }
    
    /**
     * Cached largest intrinsic width and height over all icons; -1 means not yet computed.
     */
    int mIconWidth = -1;
    int mIconHeight = -1;
    
    /**
     * Computes the maximum once and keeps it in mIconWidth until setIcons resets it.
     */
    int getIconWidth() {
    	if(mIconWidth >= 0)
    		return mIconWidth;
    	for(Drawable d : icons) {
    		if(mIconWidth < d.getIntrinsicWidth())
    			mIconWidth = d.getIntrinsicWidth();
    	}
    	return mIconWidth;
    }

    int getIconHeight() {
    	if(mIconHeight >= 0)
    		return mIconHeight;
    	for(Drawable d : icons) {
    		if(mIconHeight < d.getIntrinsicHeight())
    			mIconHeight = d.getIntrinsicHeight();
    	}
    	return mIconHeight;
    }
    
    /**
     * Counts columns at a pitch of icon width plus spacing, then adds one when the last column
     * needs no trailing gap. With icons 40 wide, spacing 5 and width 130: 130/45 = 2, and 2*40 + 5
     * = 85 <= 130 - 45, so 3 columns, which use exactly 3*40 + 2*5 = 130.
     */
    int getIconsPerRow(int width) {
    	int iconWidth = getIconWidth();
    	iconWidth += iconHorizontalSpacing;
    	int iconsPerRow = width / iconWidth;
    	if(getIconWidth()*iconsPerRow + iconHorizontalSpacing*(iconsPerRow-1) <= width - iconWidth)
    		iconsPerRow++;
    	// A width narrower than one icon still gets one column.
    	return Math.max(iconsPerRow, 1);
    }
    
    /**
     * Ceiling division: 7 icons at 3 per row give 2 full rows plus 1 partial, so 3.
     */
    int getRowsForWidth(int width) {
    	int iconsPerRow = getIconsPerRow(width);
    	int rows = icons.length / iconsPerRow;
    	int finalRow = icons.length % iconsPerRow;
    	if(finalRow > 0)
    		rows++;
    	return rows;
    }
    
    int getNeededHeight(int width) {
    	int rows = getRowsForWidth(width);
    	int height = getIconHeight();
    	// No spacing below the last row, so 3 rows of height 40 with spacing 5 need 130.
    	return rows*height + (rows-1)*iconVerticalSpacing;
    }
    
    /**
     * Divides by the cell pitch, so a point in the gap right of or below an icon counts as that
     * icon; returns -1 past the last column or past the last icon.
     */
    int getIndexFromPoint(float xp, float yp) {
    	int x = (int)(xp / (getIconWidth() + iconHorizontalSpacing));
    	int y = (int)(yp / (getIconHeight() + iconVerticalSpacing));
    	
    	if( x >= iconsPerRow) 
    		return -1;
    	int index = iconsPerRow*y + x;
    	if(index >= icons.length)
    		return -1;
    	return index;
    }

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		int mode = MeasureSpec.getMode(widthSpec);
		int size = MeasureSpec.getSize(widthSpec);
		int width;
		int height;
		
		switch(mode) {
            // AT_MOST and EXACTLY both take the offered width; otherwise the view asks for four
            // columns. The height spec is ignored; without icons the height is 0.
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
            	width = size;
            	break;
            default:
            	width = icons == null ? 0 : 4*(getIconWidth() + iconHorizontalSpacing);
            	break;
		}
		height = icons == null ? 0 : getNeededHeight(width);
		
		setMeasuredDimension(width, height);
        
		
	}

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        if(icons == null)
        	iconsPerRow = 0;
        else {
        	// iconsPerRow is recomputed here and in setIcons; layout and hit testing depend on it.
        	iconsPerRow = getIconsPerRow(width);
            updateBounds();
        }
    }
 
    Rect bounds = new Rect();
    /**
     * Centres each icon in its cell: a 30-wide icon in a 40-wide cell at column 1 with spacing 5
     * gets left = 45 + 5 = 50. The loop ends at the first index past the last icon, then repaints.
     */
    public void updateBounds() {
    	int iconWidth = getIconWidth();
    	int iconHeight = getIconHeight();
    	
    	if(icons == null || iconsPerRow <= 0)
    		return;
    	
        Drawable curIcon;
        
        int x, y;
        
        for(y=0; true; y++) {
        	for(x=0; x<iconsPerRow; x++) {      
            	
        		int index = iconsPerRow*y + x;
        		
            	if(index >= icons.length) {
            		invalidate();
            		return;
            	}
                        	
        		curIcon = icons[index];
              	
        		// Bounds are written here and read in onDraw under each icon's monitor.
        		synchronized(curIcon) {
        			int width = curIcon.getIntrinsicWidth();
        	    	int height = curIcon.getIntrinsicHeight();
        			bounds.left = x*iconWidth + x*iconHorizontalSpacing + (iconWidth - width) / 2;
        	    	bounds.right = bounds.left + width;
        	    	bounds.top = y*iconHeight + y*iconVerticalSpacing + (iconHeight - height) / 2;
        	    	bounds.bottom = bounds.top + height;
        	    	curIcon.setBounds(bounds);
        		}
        	}
        }

        
    }
    
    /**
     * Fills bounds with the full cell at column x, row y, without centring; onDraw uses it to
     * place the delete badge.
     */
    void getRectIndex(Rect bounds, int x, int y) {
    	bounds.left = getIconWidth()*x + iconHorizontalSpacing*x;
    	bounds.top = getIconHeight()*y + iconVerticalSpacing*y;
    	bounds.right = bounds.left + getIconWidth();
    	bounds.bottom = bounds.top + getIconHeight();
    }
    
    /**
     * Index of the pressed icon, -1 for none; setSelectedIndex moves the pressed state between
     * icons.
     */
    int selected_index;
    
    void setSelectedIndex(int selected) {
    	// The previous icon returns to the plain enabled state before the new one is shown
    	// pressed.
    	if(selected_index >= 0)
    		icons[selected_index].setState(ENABLED_STATE_SET);
    	
    	selected_index = selected;
    	
    	if(selected_index >= 0)
    		icons[selected_index].setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
    	
    }
    
    public void drawDelete(Canvas canvas, Rect bounds) {
    	// The platform delete icon is decoded on first use and then kept.
    	if(closeBitmap == null)
    		closeBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_delete);
    	
    	// Anchored to the cell's top-right corner.
    	int x = bounds.right - closeBitmap.getWidth();
    	int y = bounds.top;
    	
    	canvas.drawBitmap(closeBitmap,x,y, null);
    }
    
    @Override
	public void onDraw(Canvas canvas) {
    	if(iconsPerRow <= 0 || icons == null)
    		return;
    	
    	int N = icons.length;
    	
    	canvas.getClipBounds(clipBounds);
    	
    	int cols = iconsPerRow;
    	// One extra row covers a partial last row; the loop returns as soon as the index passes
    	// the last icon, so no empty row is drawn.
    	int rows = icons.length / cols;
    	rows++;
    	int x;
    	int y;
    	for(y = 0; y<rows; y++) {
    		for(x = 0; x<cols; x++) {
    			int i = y*cols + x;
    			
    			if(i >= N)
    				return;
    			
    			Drawable curIcon = icons[i];
    			
    			if(curIcon == null)
    				continue;
   
    			getRectIndex(regionRect, x, y);
    			
    			synchronized(curIcon) {
        			// Icons outside the canvas clip are skipped.
        			if(Rect.intersects(clipBounds, curIcon.getBounds()))
        				curIcon.draw(canvas);
    			}
    			
    			if(deleting)
					drawDelete(canvas, regionRect);
    		}
    	}
    }
	
	
	
	Rect regionRect = new Rect();
	Rect clipBounds = new Rect();
	
	Vector2D startPoint = new Vector2D();
	Vector2D curPoint = new Vector2D();
	Vector2D diffPoints = new Vector2D();
	
	/**
	 * Squared limit on finger movement for a tap, computed on the first touch; a negative value
	 * means not yet computed.
	 */
	double thresHold = -1.0;
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		curPoint.set(event.getX(), event.getY());
		
		if(thresHold < 0.0) {
			// One DeviceInfo.ppc() unit, squared so it compares with dis2() directly.
			thresHold = 1.0 * DeviceInfo.ppc();
			thresHold*=thresHold;
		}
		
		int index;
		
		
	    switch(event.getAction()) {
	    case MotionEvent.ACTION_UP:
	    	// A release ends the gesture: if it moved less than the threshold it counts as a tap,
	    	// and the selection is cleared either way.
	    	if(selected_index >= 0) {
	    		diffPoints.diff(curPoint, startPoint);
	    		if(diffPoints.dis2() < thresHold) {
	    			performClick();
	    			if(deleting) {
	    				delegate.onDelete(this, selected_index);
	    			} else {
	    				delegate.onSelect(this, selected_index);
	    			}
	    		}
				setSelectedIndex(-1);
	    		return true;
	    	}
	    	break;
	    case MotionEvent.ACTION_DOWN:
			startPoint.set(curPoint);
			
			index = getIndexFromPoint(startPoint.x, startPoint.y );
			
			// getIndexFromPoint already returns -1 for misses; these checks turn any out-of-range
			// index into -1.
			if(index >= icons.length)
				index = -1;
			if(index < 0)
				index = -1;
			
			setSelectedIndex(index);

	    	break;
	    case MotionEvent.ACTION_CANCEL:
			// Cancel clears the pressed state and still consumes the event.
			setSelectedIndex(-1);
	    	return true;
	    }
		
		// keep receiving the gesture only while an icon is selected
		return selected_index >= 0;
		
	}
	
	/**
	 * Lets each icon repaint only its own bounds and schedule frames on the view's handler, with
	 * the icon as token so unscheduling removes only that icon's runnables.
	 */
	class IconCallback implements Drawable.Callback {

		private static final String TAG = "IconCallback";
		
		public void invalidateDrawable(Drawable who) {
			invalidate(who.getBounds());
		}

		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			getHandler().postAtTime(what, who, when);
			
		}

		public void unscheduleDrawable(Drawable who, Runnable what) {
			getHandler().removeCallbacks(what, who);
		}
		
	}
	
}
