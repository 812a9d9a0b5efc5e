/*
 * Shows an image with a delete button drawn in its top-right corner, but only when isModel is
 * false. The button's bounds are computed from the image size in the constructor and from the view
 * size in onSizeChanged. onDraw uses the canvas size as a fallback when the bounds are missing. A
 * release inside the button opens a confirmation, and Delete marks the view dead and reports it to
 * mOnDelete.
 */
package com.selverel.virtualdentistshare;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.widget.BannerImage;
import com.selverel.utils.DialogUtils;
import com.selverel.virtualdentist.R;

public class ModelImageView  extends BannerImage {
	private static final String TAG = "TouchImageView";
	
	/**
	 * isDead is set only after the user confirms deletion.
	 */
	public boolean isModel,isDead = false;
	public Drawable close;
	/**
	 * Ratio and Height describe the view, while ratio is the close button's own width to height.
	 */
	public float Ratio;
	public int Height;
	public Rect bounds;
	public int resize_close = 4;
	public float ratio;
	
	public OnDeleteListener mOnDelete;
	

	public ModelImageView(Context context,Drawable img, boolean ismodel) {
		super(context);
		
		isModel = ismodel;
		setImageDrawable(img);
		setCloseButton(context,img.getIntrinsicWidth(),img.getIntrinsicHeight());		
		
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
	}
	
	
	/**
	 * Drops the button. onDraw rebuilds it, using a fifth of the canvas height, the next time it
	 * is needed.
	 */
	public void clear() {
		close = null;		
		bounds= null;
		System.gc();
		
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!isModel)
		{
			if (bounds == null) {
				int H = canvas.getHeight();
				int W = canvas.getWidth();
				Log.d(TAG, "cnvas: "+W+","+H);		
				if (close == null)
					close = getResources().getDrawable(R.drawable.delete_model_button);
				
				int h = close.getIntrinsicHeight();
				int w = close.getIntrinsicWidth();
				float ratio = (float)w/h;		
				
				h = H/5;				
				w = (int) (h*ratio);
				bounds = new Rect(W-w,0,W,h);
				
				close.setBounds(bounds);		
				
			}
			
			
			close.draw(canvas);
		}
		
	}
	
	/**
	 * Recomputes the button area from the view size. For a 800x400 view and a square button, the
	 * area is x in (700,800) and y in (0,100), with the edges excluded. Every event inside it is
	 * consumed, but only ACTION_UP opens the dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		
		if (bounds != null && !isModel) {
			int imgH = Height;
			int imgW = (int) (imgH*Ratio);
			int h = imgH/resize_close;				
			int w = (int) (h*ratio);
			
			if (x > imgW-w && x < imgW && y > 0 && y < h) {
				if (ev.getAction() == MotionEvent.ACTION_UP)
				{
					DialogUtils.showAlert(getContext(), "Are you sure you want to delete this photo?", "Delete", "Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								isDead = true;		
								// mOnDelete must be set before the user confirms, because it is
								// called without a null check.
								mOnDelete.onDelete(ModelImageView.this);
							}
							
						}
					});	
				}
			
				return true;
			}
							
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Keeps the button at a quarter of the view height with its own aspect ratio. For example,
	 * h=400 gives a button 100 px tall, anchored to the top-right corner.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		super.onSizeChanged(w, h, oldw, oldh);
		Ratio = (float)w/h;
		Height = h;		
		if (close == null)
			close = getResources().getDrawable(R.drawable.delete_model_button);
		
		int closeW = close.getIntrinsicWidth();
		int closeH = close.getIntrinsicHeight();
		
	
		
		ratio = (float)closeW/closeH;		
		
		closeH = h/resize_close;				
		closeW = (int) (closeH*ratio);
		bounds = new Rect(w-closeW,0,w,closeH);
		
		close.setBounds(bounds);			
									
	}
	
	private void setCloseButton(Context ctx, int modelw,int modelh) {
		close = ctx.getResources().getDrawable(R.drawable.delete_model_button);		
		
		Ratio = (float)modelw/modelh;		
		
		int w = close.getIntrinsicWidth();
		int h = close.getIntrinsicHeight();
		
		ratio = (float)w/h;		
		
		h = modelh/resize_close;				
		w = (int) (h*ratio);
		bounds = new Rect(modelw-w,0,modelw,h);
		
		close.setBounds(bounds);	
		
	}
	
	public static interface OnDeleteListener
	{		
		void onDelete(ModelImageView source);
	}
	
}//end of class
