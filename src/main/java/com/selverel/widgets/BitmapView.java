/*
 * Shows one Drawable under the pan and zoom matrix passed to onMatrixChanged, and can swap, rotate
 * or downsample its bitmap. Access to the drawable can be guarded by an external Lock given to
 * setDrawableLock; without one, lock, unlock and tryLock do nothing. onDraw paints the drawable
 * through the stored matrix, or reuses the drawing cache when the drawable is unchanged or the
 * lock is busy. freezeDisplay renders the current frame into frozenBitmap, after which only that
 * snapshot is drawn and touches are ignored until unfreezeDisplay, which changeDrawable also
 * calls.
 */
package com.selverel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.selverel.utils.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

public class BitmapView extends ScrollZoomView {
	static String TAG = "CompareView";
	public static double COMPARE_ASPECT_RATIO = 1.5; 
	
	Handler handler;
	Drawable drawable;
	Drawable.Callback drawableCallback;
	/**
	 * Set when the matrix or drawable changes and cleared once onDraw has painted the drawable, so
	 * a stale drawing cache is not reused.
	 */
	boolean drawableInvalidated;
	boolean scaleSetup = false;
	Paint mainPaint;
	Matrix matrix = new Matrix();
	/**
	 * Optional lock shared with code that changes the drawable; null means no locking at all.
	 */
	Lock drawableLock = null;
	Bitmap frozenBitmap = null;
	boolean isFrozen = false;
	/**
	 * Inverse of matrix, used to undo the concat in onDraw.
	 */
	Matrix tmpMatrix = new Matrix();
	
	public BitmapView(Context context) {
		super(context);
		initBitmapView();
	}
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmapView();
	}

	void initBitmapView() {
		handler = new Handler();
		mainPaint = new Paint();
		mainPaint.setFilterBitmap(true);
		mainPaint.setDither(true);
	}
	
	@Override
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);
		this.matrix.set(matrix);
		// The inverse lets onDraw undo its concat, and marking the drawable invalid makes onDraw
		// repaint rather than blit the old drawing cache.
		matrix.invert(tmpMatrix);
		drawableInvalidated = true;
	}
	
	/**
	 * Returns true only when a cached bitmap was actually drawn, letting onDraw fall back to
	 * painting the drawable itself.
	 */
	public boolean drawDrawingCache(Canvas canvas) {
		if(isDrawingCacheEnabled()) {
			Bitmap cache = getDrawingCache();
			if(cache != null) {
				canvas.drawBitmap(cache, 0,0, null);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(isInEditMode()) {
			canvas.drawRGB(250,55,55);
		} else if(isFrozen) {
			// isFrozen is only set after freezeDisplay has rendered into frozenBitmap, and cleared
			// under the lock before it is recycled, so the bitmap is present whenever it is drawn.
			lock();
			if(isFrozen)
				canvas.drawBitmap(frozenBitmap, 0, 0, null);
			unlock();
		} else {
			// The drawable is painted when caching is off, the content changed, or no cache bitmap
			// exists; otherwise the cache has already drawn the frame.
			if(!isDrawingCacheEnabled() || drawableInvalidated || !drawDrawingCache(canvas)) {
				if(drawable != null) {
					boolean hasLock = false;
					// If another thread holds the lock, the old cache is shown instead of waiting;
					// only when there is no cache does the draw block on lock.
					if(!tryLock()) {
						if(drawDrawingCache(canvas)) {
							return;
						}
					} else {
						hasLock = true;
					}
					if(!hasLock)
						lock();
					// Concatenating the inverse afterwards returns the canvas to its prior
					// transform, as a scale of 2 followed by 0.5 leaves it unscaled.
					matrix.invert(tmpMatrix);
					canvas.concat(matrix);
					drawable.draw(canvas);
					canvas.concat(tmpMatrix);
					drawableInvalidated = false;
					unlock();
				}
			}
		}
	}
	
	boolean rotateFace() {
		Bitmap bmp;

		Matrix mat = new Matrix();
		mat.postRotate(90);
		
		// On OutOfMemoryError the bitmap is downsampled by 2 and the rotation retried, so each
		// retry works on a smaller bitmap until the rotation fits or scaleDown throws.
		if ((bmp = getBitmap()) != null)
			try {
				setBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true));
				return true;
			} catch(OutOfMemoryError oom) {
				try {
					scaleDown(2);
					return rotateFace();
				} catch(IOException ioe) {
					Log.d(TAG, ioe.getMessage());
				}
				return false;
			}
		else {
			Toast.makeText(getContext(), getContext().getString(R.string.picture_error), Toast.LENGTH_SHORT).show();		
			return false;
		}
	}
	
	/**
	 * Round-trips the bitmap through a private JPEG file at quality 75 so it can be decoded with
	 * inSampleSize; scale 2 gives half the width and height, a quarter of the pixels. If decoding
	 * runs out of memory the scale doubles and the whole round trip repeats.
	 */
	void scaleDown(int scale) throws IOException {
		Bitmap bmp = getBitmap();
        Log.d(TAG, "scaleDown = " + scale);
        FileOutputStream out = getContext().openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
		bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
		out.close();
		FileInputStream in = getContext().openFileInput("resizingTheFace");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inSampleSize = scale;
		try {
			bmp = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			setBitmap(bmp);
		} catch(OutOfMemoryError oom) {
			Log.d(TAG, "handled OutOfMemoryError: " + oom.getMessage());
			in.close();
			System.gc();
			scaleDown(scale*2);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(isInEditMode()) {
		}
	}
	
	/**
	 * The content size comes from the drawable's intrinsic size before fitContents; a null
	 * drawable leaves the content size as it was.
	 */
	public void setDrawable(Drawable drawable) {
		lock();
		changeDrawable(drawable);
		
		if(drawable == null) {
			unlock();
		} else {
			setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			fitContents();
			unlock();
		}
	}

	
	public Drawable.Callback getDrawableCallBack() {
		if(drawableCallback == null)
			drawableCallback = new Drawable.Callback() {
				public void unscheduleDrawable(Drawable who, Runnable what) {
					handler.removeCallbacks(what, who);
				}
				public void scheduleDrawable(Drawable who, Runnable what, long when) {
					handler.postAtTime(what, who, when);			
				}
				public void invalidateDrawable(Drawable who) {
					// Uses the view's current drawable, not who, to refresh the content size.
					setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					drawableInvalidated = true;
					invalidate();	
				}
			
			};
		return drawableCallback;
	}

	public void changeDrawable(Drawable drawable) {
		// Unfreezing first keeps a snapshot of the old content from hiding the new drawable, and
		// clearing the old callback stops it invalidating this view.
		unfreezeDisplay();
		if(this.drawable != null) {
			this.drawable.setCallback(null);
		}
		
		this.drawable = drawable;
		
		if(drawable != null) {
			drawable.setCallback(getDrawableCallBack());
			drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}
	
	public void setBitmap(Bitmap bits) {
		// Clearing first runs setDrawable's null path, so a null bitmap leaves the view empty.
		setDrawable(null);
		if(bits != null)
			setDrawable(new BitmapDrawable(getResources(), bits));
		
	}
	
	public void lock() {
		if(drawableLock != null)
			drawableLock.lock();
	}

	public void unlock() {
		if(drawableLock != null)
			drawableLock.unlock();	
	}
	
	public boolean tryLock() {
		if(drawableLock != null)
			return drawableLock.tryLock();
		// With no lock configured the caller is treated as holding it.
		return true;
	}
	
	public void setDrawableLock(Lock lock) {
		drawableLock = lock;
	}
	
	public void highQuality() {
		lock();
		if(!(drawable instanceof BitmapDrawable)) {
			unlock();
			return;
		}
		
		BitmapDrawable bdrawable = (BitmapDrawable)drawable;
        bdrawable.setAntiAlias(true);
        bdrawable.setDither(true);
        bdrawable.setFilterBitmap(true);
        unlock();
	}
	
	public void changeBitmap(Bitmap bits) {
		// Unlike setBitmap, this keeps the current content size and zoom; the lock and
		// postInvalidate let it be called off the UI thread.
		lock();
		changeDrawable(new BitmapDrawable(getResources(), bits));
		drawableInvalidated = true;
		unlock();
		postInvalidate();
	}
	
	public Bitmap getBitmap() {
		Bitmap bmp = null;
		lock();
		if(drawable == null) {
			unlock();
			return null;
		}
		
		// any drawable type exposing getBitmap() is supported
		Class c = drawable.getClass();
		try {
			// Every reflection failure leaves bmp null, so callers get null both for an empty view
			// and for a drawable without a usable getBitmap.
			Method m = c.getMethod("getBitmap", (Class<?>[])null);
			bmp = (Bitmap)m.invoke(drawable);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		
		unlock();
		
		return bmp;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	
	void freezeSize(int width, int height) {
		// A zero dimension releases the snapshot, an unchanged size reuses it, and any other size
		// allocates a new ARGB_8888 bitmap; that allocation may throw OutOfMemoryError, which
		// freezeDisplay catches.
		if(width == 0 || height == 0 ) {
			if(frozenBitmap != null) {
				frozenBitmap.recycle();
				frozenBitmap = null;
			}
		} else {
			if(frozenBitmap != null) {
				if(frozenBitmap.getWidth() == width &&
						frozenBitmap.getHeight() == height) {
					return;
				}
				frozenBitmap.recycle();
				frozenBitmap = null;
			}
			frozenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
		}
		
		
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While frozen, touches do not reach ScrollZoomView, so panning and zooming are off.
		return isFrozen ? false : super.onTouchEvent(event);
	}
	
	public void freezeDisplay() {
		try {
			// If the snapshot cannot be allocated, or the view has no size yet, the view simply
			// stays live.
			freezeSize(getWidth(), getHeight());
		} catch(OutOfMemoryError oom) {
			return;
		}
		if(frozenBitmap == null)
			return;
		Canvas cv = new Canvas(frozenBitmap);
		// onDraw runs while isFrozen is still false, so it paints the live content into the
		// snapshot; setting the flag afterwards switches later draws to the snapshot.
		onDraw(cv);
		isFrozen = true;
	
	}
	
	public void unfreezeDisplay() {
		isFrozen = false;
		freezeSize(0, 0);
	}
	
	public boolean isFrozen() {
		return isFrozen;
	}
	
}
