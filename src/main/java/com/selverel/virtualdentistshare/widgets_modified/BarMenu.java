/*
 * Lays out BarButtons as rows of a TableLayout. The addItem overloads build or accept buttons,
 * append them to the current row and record them in a list spanning all rows. rowReady then gives
 * every button the same image size, adds the title row once above the first row, and closes the
 * row so the next addItem starts a new one. Clicks on built buttons pass through one shared
 * listener to the delegate, with the button's id. onMeasure records the available width and
 * resizes the buttons whenever it changes.
 */
package com.selverel.virtualdentistshare.widgets_modified;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selverel.libs.widget.BarButton;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;

// just takes a bunch of bar buttons and makes table out of them

public class BarMenu extends TableLayout {
	
	private static final String TAG = "BarMenu";
	
	/**
	 * Row being filled; null between rowReady and the next addItem.
	 */
	TableRow currentRow = null;
	TableRow titleRow = null;
	TextView titleView = null;
	int textColor = Color.WHITE;
	
	/**
	 * Every button in every row, so sizing and text color stay uniform across rows.
	 */
	ArrayList<BarButton> buttons = new ArrayList<BarButton>();
	
	/**
	 * Stays -1 until a measure pass supplies a bounded width.
	 */
	int maxTotalWidth = -1;
	
	public BarMenuClicked delegate = null;
	View.OnClickListener buttonclick = null;
	/**
	 * Target image height; when not positive, updateSizes reads it from the layout params.
	 */
	int height = -1;
	
	
	/**
	 * Set when maxTotalWidth changes so the next measure pass resizes the buttons.
	 */
	boolean needsSizeUpdate = false;
	
	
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
			currentRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void init() {
		setStretchAllColumns(true);
	}
	
	public void addItem(BarButton item, int padSizeDP) {
		initRow();
		
		item.setTextColor(textColor);
		// Padding is given in dp and applied above and below only.
		int padding = DeviceInfo.dpToPixels(padSizeDP);
		item.setPadding(0,padding,0,padding);
		// Width here is provisional; updateSizes replaces it with the common button width.
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		currentRow.setGravity(Gravity.BOTTOM);
		params.gravity = Gravity.BOTTOM;
		item.setLayoutParams(params);
		currentRow.addView(item);
		buttons.add(item);
	}
	
	public void addItem(int resid, String text) {
		// Defaults: 2 dp padding and id 0, boxed to an Integer.
		addItem(resid ,text,2 , 0);
	}
	
	public void addItem(int resid, String text, int padSize, Object id) {
		if (buttonclick == null) {
			// Created lazily once and shared by all built buttons; it casts the clicked view to
			// BarButton.
			buttonclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					BarButton bar = (BarButton)v;
					
					if (delegate != null)
						delegate.barPressed(BarMenu.this, bar, bar.id);
				}
			};
		}
		
		BarButton barbtn = new BarButton(getContext());
		barbtn.setImageResource(resid);
		barbtn.setText(text);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		addItem(barbtn, padSize);
	}
	
	public void addItem(int resid, Drawable buttonBackGround, String text, float textSize, int padSize, Object id) {
		if (buttonclick == null) {
			buttonclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					BarButton bar = (BarButton)v;
					
					if (delegate != null)
						delegate.barPressed(BarMenu.this, bar, bar.id);
				}
			};
		}
		
		BarButton barbtn = new BarButton(getContext());
		barbtn.setImageResource(resid);
		barbtn.setText(text);
		barbtn.setTextSize(textSize);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		// A null background keeps the button's default one.
		if (buttonBackGround != null)
			barbtn.setBackgroundDrawable(buttonBackGround);
		addItem(barbtn, padSize);
	}
	
	public void addItem(Drawable drawable, Drawable buttonBackGround, String text, float textSize, int padSize, Object id) {
		if (buttonclick == null) {
			buttonclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					BarButton bar = (BarButton)v;
					
					if (delegate != null)
						delegate.barPressed(BarMenu.this, bar, bar.id);
				}
			};
		}
		
		BarButton barbtn = new BarButton(getContext());
		barbtn.setImageDrawable(drawable);
		barbtn.setText(text);
		barbtn.setTextSize(textSize);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		if (buttonBackGround != null)
			barbtn.setBackgroundDrawable(buttonBackGround);
		addItem(barbtn, padSize);
	}
	
	public void addItem(int resid, int bgColor, String text, float textSize, int padSize, Object id) {
		if (buttonclick == null) {
			buttonclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					BarButton bar = (BarButton)v;
					
					if (delegate != null)
						delegate.barPressed(BarMenu.this, bar, bar.id);
				}
			};
		}
		
		BarButton barbtn = new BarButton(getContext());
		barbtn.setImageResource(resid);
		barbtn.setText(text);
		barbtn.setTextSize(textSize);
		barbtn.id = id;
		barbtn.setOnClickListener(buttonclick);
		barbtn.setBackgroundColor(bgColor);
		addItem(barbtn, padSize);
	}
	
	public void changeButtonDrwable(Drawable drawable, Object id) {
		for (int i = 0; i < buttons.size();i++) {
			// Ids are matched by reference (==), not equals, and only the first match is changed.
			if (buttons.get(i).id == id) {
				buttons.get(i).setImageDrawable(drawable);
				invalidate();
				break;
			}
		}
	}
	
	public void setTitle(String str, float textSize, int color) {
		// The row and the view are created once and reused, so later calls only update text and
		// style; the row joins the table in rowReady.
		if (titleRow == null) {
			titleRow = new TableRow(getContext());
			
			titleRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		}
		
		
		if (titleView == null ) {
			titleView = new TextView(getContext());
		}
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView.setTextSize(textSize);
		titleView.setText(str);
		titleView.setTextColor(color);
		
		// Keeps the same view from being added to the row twice.
		if (titleView.getParent() == null)
			titleRow.addView(titleView);	
	}
	
	public void setHeight(int size) {
		// Stored only; takes effect the next time updateSizes runs.
		height = size;
	}
	
	public void setTextColor(int color) {
		// Buttons are restyled only when the color actually changes.
		if (textColor != color) {
			textColor = color;
			updateTextColor();
		}
	}

	
	void updateTextColor() {
		for (int i=0; i < buttons.size(); i++) {
			BarButton bar = buttons.get(i);
			bar.setTextColor(textColor);
		}
	}
	
	
	
	void setMaxTotalWidth(int size) {
		// Only a change flags a resize, so repeated measure passes with the same width skip
		// updateSizes.
		if (maxTotalWidth != size) {
			maxTotalWidth = size;
			needsSizeUpdate = true;
		}
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		
		int wType = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		// UNSPECIFIED widths carry no limit and are ignored.
		if (wType == MeasureSpec.AT_MOST || wType == MeasureSpec.EXACTLY) {
			setMaxTotalWidth(size);
		}
		
		// Resizing runs before super.onMeasure so the new widths apply in this same pass.
		if (needsSizeUpdate) {
			updateSizes();
		}
		
		
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	void updateSizes() {
		int maxHeight = 0;
		int maxWidth = 0;
		float maxAspect = 0;
		
		
		// The largest image width and the largest image height may come from different buttons.
		for (int i=0; i < buttons.size(); i++) {
			BarButton button = buttons.get(i);
			if (button.getImageHeight() > maxHeight) {
				maxHeight = button.getImageHeight();
			}
			if (button.getImageWidth() > maxWidth) {
				maxWidth = button.getImageWidth();
			}
			
			float aspect = (float)button.getImageWidth() / button.getImageHeight();
			if (aspect > maxAspect) {
				maxAspect = aspect;
			}
		}
		
		
		Log.d(TAG,  "max image Height for bar = " + maxHeight);
		
		
		
		// A MATCH_PARENT or WRAP_CONTENT height is negative, so height stays non-positive and the
		// images keep their natural size. A positive value is kept for later calls.
		if (height <= 0 ) {
			height = this.getLayoutParams().height;
		}
		
		// Example: images of 40x40 and 60x30 give 60x40, with aspect 1.5. A height of 80 turns
		// this into 120x80.
		double aspect = ((double)maxWidth) / maxHeight;
		
		if (height > 0) {
			maxHeight = height;	
			maxWidth = (int)Math.round(maxHeight * aspect);
		}
		
		
		Log.d(TAG, "maxtotalwidth = " + maxTotalWidth);
		
		if (maxTotalWidth > 0 ) {
			// Shrinks to fit: three buttons of width 120 need 360, so with 300 available each gets
			// 100 and a height of round(100/1.5) = 67.
			if (buttons.size()*maxWidth > maxTotalWidth) {
				maxWidth = maxTotalWidth / buttons.size();
				maxHeight = (int)Math.round(maxWidth / aspect);
			}
			
		}
		
		
		
		// Each button's cell width and image size are set to the shared result.
		for (int i=0; i < buttons.size(); i++) {
			BarButton button = buttons.get(i);
			TableRow.LayoutParams params = (TableRow.LayoutParams)button.getLayoutParams();
			params.width = maxWidth;
			button.setLayoutParams(params);
			button.setImageSize(maxWidth, maxHeight);
		}
		
		needsSizeUpdate = false;	
	}
	
	
	/**
	 * Call after adding the row's items. All buttons are sized, then the title (above the first
	 * row only) and the row are added to the table, in that order.
	 */
	public void rowReady() {
		updateSizes();
		
		if (titleRow != null && titleRow.getParent() == null) {
			// The title spans as many columns as the row has items, starting at column 0.
			int n = currentRow.getChildCount();
			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span = n;
			params.column = 0;
			titleView.setLayoutParams(params);
			
			addView(titleRow);
		}
		addView(currentRow);
		// Clearing the row makes the next addItem open a fresh one.
		currentRow = null;
	}
	
	
	
	
	public interface BarMenuClicked {
		public void barPressed(BarMenu barMenu, BarButton bar, Object id);
	}
	
	
}
