/*
 * Collects static bitmap, unit and view helpers. These rotate a bitmap with an out-of-memory
 * fallback, turn a drawable into a bitmap, log pixels, convert between px and sp, invalidate or
 * un-cache views, switch a view to a software layer, and hand out view ids that are not in use.
 * The methods share no state except the viewID counter.
 */
package com.selverel.virtualdentistshare.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.libs.PhoneCameraHelper;

public class GraphHelper {
	
	public static Bitmap bitmapRotate(Bitmap b , int degrees)
	{ 
		try
		{
			Bitmap b2 = PhoneCameraHelper.rotate(b, degrees);
			// Returns the input when rotation yields null, and returns null when memory runs out.
			if(b2 != null) b = b2;
			
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			b = null;
		}
		return b;
	}
	
	public static Bitmap drawableToBitmap (Drawable drawable) 
	{
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			// Returns the drawable's own bitmap rather than a copy. Other drawables are rendered
			// at their intrinsic size.
			return bitmapDrawable.getBitmap();
		}

		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}
	
	public static void printBitmap(Bitmap b, String TAG)
	{
		for(int y = 0; y < b.getHeight();y++)
		{
			String buf = "";
			for (int x = 0; x < b.getWidth(); x++) {
				
				// Each pixel is logged as its packed ARGB int, with one log line per row.
				buf += "["+b.getPixel(x,y)+"]";
			}	
			Log.d(TAG, buf );
		}
	}
	public static float PX2SP(Context context, Float px)
	{
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// Divides by the font scale density. With scaledDensity 2, 30 px gives 15 sp.
		return px / scaledDensity;
	}
	public static float SP2PX(Context context, Float sp)
	{
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}
	
	public static void invalidateAll(Activity a)
	{
		a.getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
	}	
	
	public static void removeDrawingCaches(View view) {
		view.setWillNotCacheDrawing(true);
		if (view instanceof ViewGroup) {
			ViewGroup group = ((ViewGroup) view);
			group.setWillNotCacheDrawing(true);
			for (int i = 0; i < group.getChildCount(); i++) {
				removeDrawingCaches(group.getChildAt(i));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void disableHardwareAccelerated(View view) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The software layer type exists only from API 11 on, so older devices skip this
				// call.
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			Log.e("RD",
					"Hardware Acceleration not supported on API "
							+ Build.VERSION.SDK_INT, e);
		}
	}
	/**
	 * The counter is shared across all activities and calls. Because it is pre-incremented, ids
	 * start at 1 and only grow.
	 */
	static int viewID = 0;
	// Advances viewID until no view in the activity uses it
	public static int findUnusedId(Activity activity) {
	  while (activity.findViewById(++viewID) != null) {
	  }
	  return viewID;
	}
}
