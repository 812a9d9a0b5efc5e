/*
 * Builds a bar of image-and-text buttons as rows of a TableLayout and reports each button press,
 * with the button's id, to a delegate. Buttons go into a pending row through addItem and join the
 * table only when rowReady runs, which also sizes them. onMeasure records the available width and
 * marks sizes dirty. updateSizes then gives every button one width and image size, taken from the
 * largest image or the background's aspect and shrunk when the row would be too wide. Text colour
 * and size live in fields and are reapplied to every button added so far.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;

public class BarMenu extends TableLayout
{
	private static final String TAG = "BarMenu";
	/**
	 * Pending row that collects buttons until rowReady attaches it and resets this to null;
	 * initRow creates it on demand.
	 */
	TableRow currentRow = null;
	int textColor = Color.WHITE;
	/**
	 * -1 means unset; only positive sizes are ever applied to buttons.
	 */
	float textSize = -1;
	/**
	 * Every button added, across all rows, so style and size updates reach buttons in rows already
	 * attached.
	 */
	ArrayList<BarButton> buttons = new ArrayList<BarButton>();
	/**
	 * Stays -1 until onMeasure sees an AT_MOST or EXACTLY width.
	 */
	int maxTotalWidth = -1;
	/**
	 * Set by updateSizes when no button has image dimensions, so onMeasure then derives the bar's
	 * height from the background.
	 */
	boolean useBgAspect = false;
	
	public interface BarMenuClicked
	{
		void barPressed(BarMenu menu, BarButton button, Object id);
	};
	public BarMenuClicked delegate = null;

	public BarMenu(Context ctx) {
		super(ctx);
		init();
	}
	public BarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void initRow() {
		if (currentRow == null) {
			currentRow = new TableRow(getContext());
			currentRow.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	public void init() {
		setStretchAllColumns(true);
	}

	/**
	 * Created once by setupButtonClick and shared by every button built in the resource and asset
	 * addItem overloads.
	 */
	View.OnClickListener buttonclick = null;
	
	public void addItem(BarButton item) {
		initRow();
		item.setTextColor(textColor);
		if (textSize > 0)
			item.setTextSize(textSize);
		
		// Gives 10dp of vertical padding, converted to pixels for the current screen.
		int padding = DeviceInfo.dpToPixels(10);
		item.setPadding(0, padding, 0, padding);

		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.width = TableRow.LayoutParams.FILL_PARENT;
		params.height = TableRow.LayoutParams.FILL_PARENT;
		currentRow.setGravity(Gravity.BOTTOM);
		params.gravity = Gravity.BOTTOM;
		

		
		item.setLayoutParams(params);		
		currentRow.addView(item);
		buttons.add(item);
	}
	public void addItem(int resid, String text){
		addItem(resid, text, 0);
	}
	public void addItem(String asset, String text) throws IOException{
		addItem(asset, text, 0);
	}
	public int getItemCount() {
		return buttons.size();
	}
	
	public void setupButtonClick()
	{
		if (buttonclick==null)
		{
			buttonclick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast holds for buttons from the addItem overloads, since only they get
					// this listener.
					BarButton bar = (BarButton)v;
					if(delegate!=null)
						delegate.barPressed(BarMenu.this, bar, bar.id);
				}
			};
		}
	}
	
	public void addItem(int resid, String text, Object category)
	{
		setupButtonClick();
		BarButton barbtn = new BarButton(getContext());
		if(resid!=0){
			barbtn.setImageResource(resid);
		}		
		barbtn.setText(text);
		barbtn.id = category;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn);
	}
	public void addItem(String asset, String text, Object category) throws IOException{
		setupButtonClick();
		BarButton barbtn = new BarButton(getContext());
		if(asset!=null){
			//TODO do async loading in tasks
			Bitmap bmp = BitmapUtils.decodeAsset( getContext().getAssets(), asset, null, 400);
			barbtn.setImageBitmap(bmp);
		}		
		barbtn.setText(text);
		barbtn.id = category;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn);
	}
	/**
	 * -1 means no fixed height; updateSizes may then take it from the layout params.
	 */
	int height = -1;
	
	public void setHeight(int size) {
		height = size;
	}
	
	public void setTextColor(int color) {
		if(textColor!=color)
		{
			textColor = color;
			updateTextColor();
		}
	}
	public void setTextSize(float size) {
		if(textSize!=size)
		{
			textSize = size;
			updateTextColor();
		}
	}
	
	void updateTextColor()
	{
		for (int i=0; i<buttons.size(); i++) 	
		{
			buttons.get(i).setTextColor(textColor);
			if (textSize > 0)
				buttons.get(i).setTextSize(textSize);
		}
	}
	
	/**
	 * Marks sizes dirty only when the width changes, so repeated measure passes at the same width
	 * skip updateSizes.
	 */
	void setMaxTotalWidth(int size)
	{
		if(maxTotalWidth!=size)
		{
			needsSizeUpdate = true;
			maxTotalWidth = size;
		}
	}
	
	boolean needsSizeUpdate = false;
	@Override
	public void onMeasure(int widthSpec, int heightSpec)
	{
		int wType = MeasureSpec.getMode(widthSpec);
		int wSize = MeasureSpec.getSize(widthSpec);

		// An UNSPECIFIED width keeps the last recorded maximum.
		if(wType==MeasureSpec.AT_MOST)
			setMaxTotalWidth(wSize);
		else if(wType==MeasureSpec.EXACTLY)
			setMaxTotalWidth(wSize);

		if(needsSizeUpdate)
			updateSizes();
		
		int hType = MeasureSpec.getMode(heightSpec);
		int hSize = MeasureSpec.getSize(heightSpec);
		
		// derive the height from the background's aspect ratio when the height is not fixed and the
		// background has a size
		if(useBgAspect && hType!=MeasureSpec.EXACTLY && getBackgroundAspect() > 0)
		{
			float aspect = getBackgroundAspect();
			int maxh = Integer.MAX_VALUE;
			if (hType == MeasureSpec.AT_MOST)
				maxh = hSize;
			// A width of 480 and a background aspect of 4.0 give a height of 120; with an AT_MOST
			// limit of 100, it is capped to 100.
			height = Math.round(wSize/aspect);
			if(height > maxh)
				height = maxh;				
			
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthSpec, heightSpec);
	}
	
	public float getBackgroundAspect()
	{
		float aspect = 0;
        Drawable dr = getBackground();
        if(dr!=null)
        {
        	// Drawables with no intrinsic size report -1, which leaves the aspect at 0.
        	float w = dr.getIntrinsicWidth();
    		float h = dr.getIntrinsicHeight();
    		if(w>0 && h>0)
    			aspect = w/h;
        }
		return aspect;
	}
	
	
	void updateSizes() {
		int maxHeight = 0;
		
		int maxWidth = 0;
		float aspect;
		float maxaspect = 0;
		// The largest image width and the largest image height are tracked separately, so they may
		// come from different buttons.
		for (int i=0; i<buttons.size(); i++) {
			BarButton button = buttons.get(i);
			if (button.getImageHeight()>maxHeight)
				maxHeight = button.getImageHeight();
			
			if (button.getImageWidth()>maxWidth)
				maxWidth = button.getImageWidth();
			
			if (maxHeight > 0 && maxWidth > 0)
				aspect = button.getImageWidth()/(float)button.getImageHeight();
			else if (getBackgroundAspect() > 0)
				aspect = this.getBackgroundAspect();
			else
				aspect = 1;
				
			if (aspect > maxaspect)
				maxaspect = aspect;
		}
		Log.d(TAG, "max image Height for bar = "+maxHeight);
		// Layout params heights such as MATCH_PARENT or WRAP_CONTENT are negative, so they fail
		// the height > 0 check below.
		if (height <= 0 && getLayoutParams() != null)
			height = getLayoutParams().height;
		
		double buttonAspect;
		
		if (maxWidth > 0 && maxHeight > 0)
		{
			// A widest image of 64 and a tallest image of 32 give a button aspect of 2.0.
			buttonAspect = (double)maxWidth/maxHeight;
			useBgAspect = false;
		}
		else
		{
			buttonAspect = getBackgroundAspect();
			useBgAspect = true;
		}
		
		
		if(buttonAspect<=0)
			buttonAspect = 1;
		
		// A fixed height of 50 with aspect 2.0 gives a width of 100 per button.
		if (height > 0) {
			maxHeight = height;			
			maxWidth = (int)Math.round(maxHeight * buttonAspect);
		}
		Log.d(TAG, "maxtotalwidth = "+maxTotalWidth);
		// shrink the buttons so that the whole row fits into the available width
		if (maxTotalWidth > 0 && maxWidth*buttons.size() > maxTotalWidth){
			// With a maximum of 300 and four buttons 100 wide, 400 exceeds 300, so each gets 75
			// wide and round(75 / 2.0) = 38 high. An empty list makes the product 0, so this
			// division is never reached.
			maxWidth = maxTotalWidth/buttons.size();
			maxHeight = (int) Math.round(maxWidth/buttonAspect);				
		}
		
		for (int i=0; i<buttons.size(); i++) {
			BarButton button = buttons.get(i);

			// The cast relies on addItem(BarButton) having set TableRow.LayoutParams on each
			// button.
			TableRow.LayoutParams params = (TableRow.LayoutParams) button.getLayoutParams();
			params.width = maxWidth;
			button.setLayoutParams(params);
			button.setImageSize(maxWidth, maxHeight);
			
			
		}
		needsSizeUpdate = false;
	}

	/**
	 * Call after adding a row's items; the reset makes the next addItem start a new row.
	 */
	public void rowReady() {
		updateSizes();
		addView(currentRow);
		currentRow = null;

	}
	public void setSelectedItem(int which){
		// The index becomes the background drawable's level, which level-aware drawables use to
		// pick what to draw.
		if(getBackground()!=null)
			getBackground().setLevel(which);
	}
}
