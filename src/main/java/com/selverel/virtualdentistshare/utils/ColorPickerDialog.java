/*
 * Shows a color picker dialog that reports the chosen color to a listener and then closes. The
 * dialog sizes a ColorPickerView from the display, and the view builds its own layout: a hue bar
 * on top, a saturation and brightness field below it, and Save and Cancel buttons underneath.
 * Touching the hue bar rebuilds the 256 by 256 color table and redraws the bitmaps. Touching the
 * field picks an entry from that table. Each button click goes through a wrapping listener that
 * forwards the dialog's key and dismisses the dialog. Call setColor before the dialog is first
 * shown, because onCreate reads its values only once.
 */
package com.selverel.virtualdentistshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.virtualdentist.R;

public class ColorPickerDialog extends Dialog {
	
    public interface OnColorChangedListener
    {
        void colorChanged(String key, int color);
    }
    /**
     * Gets the chosen color. The view itself always sends an empty key, so only the dialog passes
     * mKey on to this listener.
     */
    private OnColorChangedListener mListener;
    private String mKey;
    private int mInitialColor;

    /**
     * Color sent when Cancel is pressed. It is also shown as the Cancel button's background.
     */
    private int mDefaultColor;

    public ColorPickerDialog( Context context,
						OnColorChangedListener listener, 
						String key
						) 
	{
        super(context);
        mListener = listener;
        mKey = key;        
    }
    
    public void setColor(int  initialColor, int defaultColor) 
    {
        mInitialColor = initialColor;
        mDefaultColor = defaultColor;
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Wraps the caller's listener so that both Save and Cancel dismiss the dialog after
        // reporting, and so that mKey replaces the empty key the view sends.
        OnColorChangedListener l = new OnColorChangedListener() 
        {
            public void colorChanged(String key, int color) 
            {
                mListener.colorChanged(mKey, color);
                dismiss();
            }
        };
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		// The picker takes 80% of the display width and 50% of its height. For example, a
		// 1000x1600 display gives W=800 and H=800.
		int W = (int) (display.getWidth()*0.8);
		int H = (int) (display.getHeight()*0.5);
		setContentView(new ColorPickerView(getContext(), l, mInitialColor, mDefaultColor,W,H));
		setTitle("Please Select Color");
    }
	private static class ColorPickerView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener
	{
		private static final String TAG = "ColorPickerView";
		private OnColorChangedListener mListener;
		private int mDefaultColor;
		private int mCurrentColor;
		private Paint mPaintHue;
		private Paint mPaintMain;
		private Drawable crosshair;
		private ImageView viewHue;
		private ImageView viewMain;
		private Button btCancel;
		private Button btSave;
		
		private float mCurrentHue = 0;
		private int mCurrentX = 0;
		private int mCurrentY = 0;
		/**
		 * Six ramps of 43 steps each (i = 0, 6, ..., 252) fill all 258 slots. Only the first 256
		 * are drawn as hue columns.
		 */
		private final int [] mHueBarColors = new int [258];
		/**
		 * One entry per field cell, row-major with 256 columns, indexed as y*256+x.
		 */
		private int [] mMainColors = new int[256*256];
		/**
		 * Width in pixels of one of the 256 columns across W minus both margins. For example, with
		 * W=800 and margin 10, the width is 780/256 ≈ 3.05.
		 */
		private float ColorSize; 
		private int HueBarHeight;
		private int MainFielHeight;
		private int margin = 10;
		private Context ctx;
		/**
		 * Row 0 of the table, kept so that the darker rows can scale it.
		 */
		int[] topColors = new int[256];
		private int W, H;
		ColorPickerView( Context c,
				 OnColorChangedListener l, 
				 int color, 
				 int defaultColor,
				 int W, int H
				 ) 
		{
			super(c);
			ctx = c;
			this.W = W;
			this.H = H;
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(W,H); 
			this.setLayoutParams(param);
			
	        mListener = l;
	        mDefaultColor = defaultColor;

	        // Get the current hue from the current color and update the main color field
	        float[] hsv = new float[3];
	        Color.colorToHSV(color, hsv);
	        mCurrentHue = hsv[0];
	        mCurrentColor = color;	               
	        updateMainColors(false);
	        initSize();
	        initLayout();
	    }

	    int[] colors = new int[2];
	    private void initSize()
	    {
	    	crosshair = ctx.getResources().getDrawable(R.drawable.crosshair);	
	    	float i;
	    	int index = 0;
	        // Walks red to magenta, blue, cyan, green, yellow and back toward red. Each ramp
	        // raises or lowers one channel from 0 to 252 in steps of 6.
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb(255, 0, (int) i);
	        }	
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb(255 - (int) i, 0, 255);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb(0, (int) i, 255);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb(0, 255, 255 - (int) i);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb((int) i, 255, 0);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            mHueBarColors[index] = Color.rgb(255, 255 - (int) i, 0);
	        }
	        
	        mPaintHue = new Paint(Paint.ANTI_ALIAS_FLAG);
	        mPaintMain = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // Hue bar height is 10% of H and the field is 80% of H. The rest of H holds the margin
	        // and the buttons.
	        ColorSize = ((float)(W - margin*2))/256;
	        HueBarHeight = (int)(H*0.1);
	        MainFielHeight = (int) (H*0.8);

	        imgHue = Bitmap.createBitmap(W,HueBarHeight, Bitmap.Config.ARGB_8888);
	        imgMain = Bitmap.createBitmap(W,MainFielHeight, Bitmap.Config.ARGB_8888);
	        // Both bitmaps must exist before these draws, which is why they come last.
	        updateHueColorBar();
	        updateMainColorField();    
	    }
	    
	    private Bitmap imgHue;
	    private Bitmap imgMain;
	    
	    private void initLayout()
		{	
	    	viewHue = new ImageView(ctx);
	    	RelativeLayout.LayoutParams param =  new RelativeLayout.LayoutParams(W,HueBarHeight);
	    	param.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	    	param.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
	    	param.leftMargin = margin;
	    	param.rightMargin = margin;
	    	addView(viewHue, param);
	    	viewHue.setId(id_hue);
	    	viewHue.setImageBitmap(imgHue);
	    	viewHue.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	viewHue.setOnTouchListener(this);
	    	    	
	    	viewMain = new ImageView(ctx){
	    		@Override
	    		protected void onDraw(Canvas canvas) {
	    			super.onDraw(canvas);
	    			// No crosshair is drawn until the field has been touched, because both
	    			// coordinates start at 0.
	    			if(mCurrentX == 0 || mCurrentY == 0) return;
	    			int size = W/10;
	    			crosshair.setBounds(mCurrentX - size/2, mCurrentY-size/2, mCurrentX+size/2, mCurrentY+size/2);
					crosshair.draw(canvas);
	    		}
	    	};
	    	param =  new RelativeLayout.LayoutParams(W, MainFielHeight);
	    	param.addRule(BELOW, id_hue);
	    	param.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
	    	param.topMargin = margin;
	    	param.leftMargin = margin;
	    	param.rightMargin = margin;
	    	addView(viewMain, param);
	    	viewMain.setId(id_main);
	    	viewMain.setImageBitmap(imgMain);
	    	viewMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	viewMain.setOnTouchListener(this);
			
	    	btSave = new Button(ctx);
	    	btSave.setText("Save Color"); btSave.setTextColor(Color.WHITE);
	    	btSave.setId(id_btSave);
	    	btSave.setOnClickListener(this);
	    	
	    	// Each button is half the field width minus a margin. Save is aligned to the field's
	    	// left edge and Cancel to its right edge.
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(W/2-margin, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_LEFT, id_main);
			params.addRule(BELOW, id_main);
			addView(btSave, params);
			
			btCancel = new Button(ctx);
			btCancel.setText("Cancel");btCancel.setTextColor(Color.WHITE);
			btCancel.setId(id_btCancel);
			btCancel.setOnClickListener(this);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(W/2-margin,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(ALIGN_RIGHT,id_main);
			params2.addRule(BELOW,id_main);
			addView(btCancel, params2);

			updateButtonColor();
		}
	    static private final int id_hue = 3;
	    static private final int id_main = 4;
	    static private final int id_btSave = 1;
	    static private final int id_btCancel = 2;
	    static private final int id_cursor = 5;
	    
	    private int getCurrentMainColor()
	    {
	    	// Maps hue in degrees onto a hue bar column, reversed. Hue 0 gives 255 and hue 180
	    	// gives 255-127 = 128.
	    	int translatedHue = 255 - (int) (mCurrentHue * 255 / 360);
	        int index = 0;
	        float i;
	        // Walks the same six ramps as initSize until the running index reaches translatedHue,
	        // so the result equals mHueBarColors[translatedHue].
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
	                return Color.rgb(255, 0, (int) i);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
                    return Color.rgb(255 - (int) i, 0, 255);
	        }
	        
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
                    return Color.rgb(0, (int) i, 255);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
                    return Color.rgb(0, 255, 255 - (int) i);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
                    return Color.rgb((int) i, 255, 0);
	        }
	        for (i = 0; i < 256; i += 6, index++) 
	        {
	            if (index == translatedHue)
                    return Color.rgb(255, 255 - (int) i, 0);
	        }
	
	        // Reached only when translatedHue is below 0 or above 257, for example after a touch
	        // outside the hue bar's range.
	        return Color.RED;
	    }
	    
	    private void updateMainColors(boolean updateImg)
	    {
	    	int mainColor = getCurrentMainColor();
	        int index = 0;
	        for (int y = 0; y < 256; y++)
	        {            
	            for (int x = 0; x < 256; x++)
	            {
	                // Row 0 blends from white at x=0 to the hue color at x=255. For blue at x=128,
	                // red is 255-255*128/255 = 127.
	                if (y == 0) 
	                {
	                    mMainColors[index] = Color.rgb(255 - (255 - Color.red(mainColor)) * x / 255,
	                        255 - (255 - Color.green(mainColor)) * x / 255,
	                        255 - (255 - Color.blue(mainColor)) * x / 255);

	                    topColors[x] = mMainColors[index];
	                } 
	                else
	                {
	                    // Each lower row scales row 0 by (255-y)/255, so the bottom row y=255 is
	                    // black.
	                    mMainColors[index] = Color.rgb((255 - y) * Color.red(topColors[x]) / 255,
	                            (255 - y) * Color.green(topColors[x]) / 255,
	                            (255 - y) * Color.blue(topColors[x]) / 255);
	                }
	                index++;
	            }
	        }
	        
	        if(updateImg) updateMainColorField();
	    }
	    
	    private void updateHueColorBar()
	    {
	    	// Same column mapping as getCurrentMainColor. The selected column is drawn as a thin
	    	// black line in place of its color.
	    	int translatedHue = 255 - (int) (mCurrentHue * 255 / 360);
	        
	        
	        imgHue.eraseColor(Color.TRANSPARENT);
	        Canvas canvas = new Canvas(imgHue);
	        int x;
	        
	        for(x = 0; x < 256; x++)
	        {
	        	if(translatedHue != x)
	        	{
	        		mPaintHue.setColor(mHueBarColors[x]);
	        		// A stroke of 1.7 column widths makes neighboring lines overlap, so no gaps
	        		// appear between columns.
	        		mPaintHue.setStrokeWidth(ColorSize*1.7f);
	        	}
	        	else
	        	{
	        		mPaintHue.setColor(Color.BLACK);
	        		mPaintHue.setStrokeWidth(3); 
	        	}
	        	 canvas.drawLine(x*ColorSize,0, x*ColorSize,HueBarHeight,mPaintHue);
	        }  
	    }
	    private void updateMainColorField()
	    {
	    	imgMain.eraseColor(Color.TRANSPARENT);
	        Canvas canvas = new Canvas(imgMain);
	        mPaintMain.setStrokeWidth(ColorSize*1.7f);
	        Shader shader;
	    	int x;
	    	// Only row 0 of the table is read. Each column is drawn as a vertical gradient from
	    	// that color down to black, which approximates the darker rows.
	    	for(x = 0; x < 256; x++)
	        {	        	
	        	 colors[0] = mMainColors[x];
	        	 colors[1] = Color.BLACK;
	        	 shader = new LinearGradient(0, 0, 0, MainFielHeight, colors, null, Shader.TileMode.REPEAT);
	        	 mPaintMain.setShader(shader);
	        	 canvas.drawLine(ColorSize*x,0, x*ColorSize,MainFielHeight,mPaintMain);
	        }  
	    }
	    
	    private void updateButtonColor()
	    {
	    	btSave.setBackgroundColor(mCurrentColor);
	    	btCancel.setBackgroundColor(mDefaultColor);	    	
	    }
	    
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case id_btSave:
				mListener.colorChanged("", mCurrentColor);   
				break;
			case id_btCancel:
				mListener.colorChanged("", mDefaultColor);  
				break;
			}
		}
		
		int curX = 0, curY = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX(),y = event.getY();	
				switch(v.getId())
				{
				case id_hue:
				{
					// Inverts the column mapping. For x/ColorSize = 55, hue is 200*360/255 ≈
					// 282.4, which gives translatedHue 55 again, so the black marker lands under
					// the finger.
					mCurrentHue = (255.0f-x/ColorSize) * 360 / 255;
					updateMainColors(true);
					// The shade under the crosshair is taken again in the new hue. The color is
					// only replaced when index is strictly above 0 and inside the table, so with
					// no crosshair yet the previous color stays.
					int transX = (int) ((mCurrentX-margin)/ColorSize);
					// Unlike the field branch, the crosshair y is not reduced by any top offset
					// before it is scaled to a row.
					int transY = mCurrentY*256/MainFielHeight;
					int index = transY*256+transX;
					if(index > 0 && index < mMainColors.length)
						mCurrentColor = mMainColors[index];  
					updateHueColorBar();
					updateButtonColor();
					invalidate();
				}	
				break;
				case id_main:
				{
					// Columns are ColorSize wide and the 256 rows share the field's height. For
					// example, x=340 and y=384 with ColorSize 3.3 and height 768 give transX=100,
					// transY=128 and index 128*256+100 = 32868.
					int transX = (int) ((x-margin)/ColorSize);
					int transY = (int)(y*256/MainFielHeight);
					Log.d(TAG,"x,y:"+x+","+y);
					int index = transY*256+transX;
					if(	index > 0 && index < mMainColors.length
						&& x<W-margin && x>margin
						&& y<MainFielHeight && y > 0
					 ) 
					{
						mCurrentX = (int)x; mCurrentY = (int)y;
						mCurrentColor = mMainColors[index];  
						updateButtonColor();
						// viewMain is invalidated so that its onDraw moves the crosshair to the
						// new point.
						viewMain.invalidate();	
						invalidate();
					}
				}
				break;
				default:
					
				}
			// Returns true for every view, so the listener also receives the move events of a
			// drag. Dragging keeps updating the choice.
			return true;
		}	
	} //ColorPickerView
	
}
