/*
 * Holds a bitmap that is decoded on demand on one shared background thread, can be released with
 * unload, and is decoded again on a later draw. draw sets okToLoad and, when there is no bitmap,
 * calls startLoading, which posts a LoadRunner. The runner decodes through a BitmapLoader, stores
 * the result under the drawable's lock and posts invalidateRunnable to the main thread; draw
 * paints only after that has run. A static list of weak references backs unloadAll and
 * unloadSection, and a list of extractor callbacks lets unloadUnseen and makeScrollReloadable find
 * instances inside the views of a scroll container and unload those out of sight.
 */
package com.selverel.libs.drawable;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.selverel.libs.widget.BannerImage;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class ReloadableBitmapDrawable extends Drawable {
	private static final String TAG = "ReloadableBitmapDrawable";
		
	/**
	 * Shared by all instances: handler runs loads on thread, and mainHandler posts invalidations
	 * to the main looper. Both are created by the first constructor call.
	 */
	static Handler handler;
	static Handler mainHandler;
	static HandlerThread thread;
	/**
	 * Weak references keep registration from holding drawables alive; entries whose drawable was
	 * collected are removed by cleanList, which each constructor call runs.
	 */
	static ArrayList<WeakReference<ReloadableBitmapDrawable>> loadedList = new ArrayList<WeakReference<ReloadableBitmapDrawable>>();
	static Random randomGen = new Random();
	public int maxSize = 400;
	Runnable invalidateRunnable;
	LoadRunner loadRunnable;
	Bitmap bitmap;
	int width = 32;
	int height = 32;
	/**
	 * updating is true from startLoading until the load ends, so only one load is queued at a
	 * time. okToLoad is set by each draw and cleared by unload and at the end of each load.
	 */
	boolean updating = false;
	boolean okToLoad = false;
	BitmapLoader bmpLoader;
	OnLoadListener mOnLoad = null;
	Paint paint = new Paint();
	int sectionId = 0;
	
	static int loadCount = 0;
	
	/**
	 * The default loader decodes nothing: load returns null, so the runner just clears updating,
	 * and both sizes are 0.
	 */
	public static class BitmapLoader {
		public Bitmap load(int maxSize) throws IOException {
			return null;
		}
		public int getOriginalWidth() {
			return 0;
		}
		public int getOriginalHeight() {
			return 0;
		}
	}
	
	public static class ReopenableBitmapLoader extends BitmapLoader {
		BitmapUtils.ReopenableStream rstream;
		Bitmap.Config config = null;
		BitmapFactory.Options options = null;
		
		public ReopenableBitmapLoader(BitmapUtils.ReopenableStream rstream) {
			if (rstream == null) throw new NullPointerException("rstream is null");
			this.rstream = rstream;
		}
		
		public Bitmap load(int maxSize) throws IOException {
			return BitmapUtils.decode(rstream, config, maxSize);
		}
		/**
		 * Reads the image bounds once and caches them in options for both size getters.
		 */
		public void decodeBounds() {
			if (options == null) {
				options = BitmapUtils.decodeBounds(rstream);
			}
		}
		public int getOriginalWidth() {
			decodeBounds();
			return options.outWidth;
		}
		public int getOriginalHeight() {
			decodeBounds();
			return options.outHeight;
		}
	}
		
	public ReloadableBitmapDrawable() {
		// The first instance starts the thread and registers the basic extractors, so getFromView
		// finds nothing before any instance exists.
		if (thread == null) {
			thread = new HandlerThread("bitmapreloadable");
			thread.start();
			handler = new Handler(thread.getLooper());
			mainHandler = new Handler(Looper.getMainLooper());
			initBasicExtractions();
		}
		// Runs on the main thread after a load; clearing willInvalidate lets draw paint the new
		// bitmap.
		invalidateRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized(ReloadableBitmapDrawable.this) {
					willInvalidate = false;
				}
				if (bitmap != null) {
					invalidateSelf();
				}
			}
			
		};
		// LoadRunner holds only a weak reference, so a queued load does not keep this drawable
		// alive.
		loadRunnable = new LoadRunner();
		loadRunnable.setRef(this);
		
		cleanList();
		
		synchronized(loadedList) {
			loadedList.add(new WeakReference<ReloadableBitmapDrawable>(this));
		}
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}
	
	/**
	 * Returns the drawable itself or the first matching layer of a LayerDrawable, and null
	 * otherwise, including for null input.
	 */
	public static ReloadableBitmapDrawable extractFromDrawable(Drawable drawable) {
		ReloadableBitmapDrawable rbd = null;
		if (drawable instanceof ReloadableBitmapDrawable) {
			rbd = (ReloadableBitmapDrawable)drawable;
		}
		else if (drawable instanceof LayerDrawable) {
			LayerDrawable layer = (LayerDrawable)drawable;
			for (int i = 0; i < layer.getNumberOfLayers(); i++) {
				Drawable child = layer.getDrawable(i);
				if (child instanceof ReloadableBitmapDrawable) {
					rbd = (ReloadableBitmapDrawable)child;
					break;
				}
			}
		}
		return rbd;
	}
	
	public static interface ExtractReloadable {
		public ReloadableBitmapDrawable extractReloadable(View v);
	}
	
	static ArrayList<ExtractReloadable> extractFunctions = new ArrayList<ExtractReloadable>();
	public static void initBasicExtractions() {
		extractFunctions.add(new ExtractReloadable() {
			@Override
			public ReloadableBitmapDrawable extractReloadable(View v) {
				ReloadableBitmapDrawable drawable = null;
				if (v instanceof ImageView) {
					ImageView iv = (ImageView)v;
					Drawable dr = iv.getDrawable();
					if (dr instanceof ReloadableBitmapDrawable) {
						drawable = (ReloadableBitmapDrawable)dr;
					}
				}
				return drawable;
			} 
		});

		extractFunctions.add(new ExtractReloadable() {
			@Override
			public ReloadableBitmapDrawable extractReloadable(View v) {
				ReloadableBitmapDrawable drawable = null;
				if (v instanceof BannerImage) {
					BannerImage iv = (BannerImage)v;
					Drawable dr = iv.getDrawable();
					drawable = extractFromDrawable(dr);
				}
				return drawable;
			} 
		});

		extractFunctions.add(new ExtractReloadable() {
			@Override
			public ReloadableBitmapDrawable extractReloadable(View v) {
				ReloadableBitmapDrawable drawable = null;
				if (v instanceof ImageView) {
					ImageView iv = (ImageView)v;
					Drawable dr = iv.getDrawable();
					if (dr instanceof LayerDrawable) {
						LayerDrawable layer = (LayerDrawable)dr;
						for (int i = 0; i < layer.getNumberOfLayers(); i++) {
							Drawable child = layer.getDrawable(i);
							if (child instanceof ReloadableBitmapDrawable) {
								drawable = (ReloadableBitmapDrawable)child;
								break;
							}
						}
					}
				}
				return drawable;
			} 
		});
	}
	
	/**
	 * Tries the extractors in registration order and returns the first non-null result; returns
	 * null when none match or none are registered.
	 */
	public static ReloadableBitmapDrawable getFromView(View v) {
		ReloadableBitmapDrawable drawable = null;
		
		int N = extractFunctions.size();
		for (int i = 0; i < N; i++) {
			ExtractReloadable function = extractFunctions.get(i);
			drawable = function.extractReloadable(v);
			if (drawable != null) return drawable;
		}
		
		return drawable;
	}
	
	public static void cleanList() {
		synchronized(loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				if (ref.get() == null) {
					// Stepping i back keeps the element that shifted into slot i from being
					// skipped.
					loadedList.remove(i);
					i--;
				}
			}
		}
	}
	
	public static void unloadAll() {
		synchronized(loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				ReloadableBitmapDrawable item = ref.get();
				if (item != null) item.unload();
			}
		}
	}
	
	public static void unloadSection(int sectionId) {
		synchronized(loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				ReloadableBitmapDrawable item = ref.get();
				if (item != null) {
					if (item.sectionId == sectionId) {
						item.unload();
					}
				}
			}
		}
		
	}
	
	/**
	 * With no loader, unload keeps this bitmap instead of recycling it.
	 */
	public ReloadableBitmapDrawable(Bitmap bmp) {
		this();
		bitmap = bmp;
		width = bmp.getWidth();
		height = bmp.getHeight();
		bmpLoader = null;
	}
	
	public ReloadableBitmapDrawable(BitmapUtils.ReopenableStream openable) {
		this();
		setReopenable(openable);
	}
	
	public ReloadableBitmapDrawable(AssetManager manager, String name) {
		this();
		setReopenable(new BitmapUtils.AssetReopenableStream(manager, name));
	}
	
	public ReloadableBitmapDrawable(File file) {
		this();
		setReopenable(new BitmapUtils.FileReopenableStream(file));
	}
	
	public ReloadableBitmapDrawable(ReloadableBitmapDrawable other) {
		this();
		// Shares the loader but not the bitmap, so the copy decodes its own; with no loader the
		// bitmap, which unload keeps, is shared.
		setLoader(other.bmpLoader);
		if (bmpLoader == null) {
			bitmap = other.bitmap;
			width = other.width;
			height = other.height;
		}
	}
	
	public ReloadableBitmapDrawable duplicate() {
		return new ReloadableBitmapDrawable(this);
	}
	
	public void callOnLoad() {
		if (mOnLoad != null) mOnLoad.onLoad(this);
	}
	public static interface OnLoadListener {
		public void onLoad(ReloadableBitmapDrawable reloadBDrawable);
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoad = listener;
	}

	/**
	 * A non-null loader marks the size unknown with -1, and decodeSize fills it from the loader on
	 * the next intrinsic size query.
	 */
	public void setLoader(BitmapLoader loader) {
		bmpLoader = loader;
		if (bmpLoader != null) {
			height = -1;
			width = -1;
		}
	}
	void decodeSize() {
		if (width <= 0 || height <= 0) {
			width = bmpLoader.getOriginalWidth();
			height = bmpLoader.getOriginalHeight();
		}
	}
	
	public void setReopenable(BitmapUtils.ReopenableStream stream)
	{
		if (stream == null) {
			setLoader(null);
		}
		else {
			setLoader(new ReopenableBitmapLoader(stream));
		}
	}

	boolean sizeForced = false;
	/**
	 * Keeps the aspect ratio: 200x100 with forceWidth(300) gives a ratio of 2.0 and a height of
	 * 150, and sizeForced stops a later load from overwriting that size. With a height of 2 or
	 * less, including the unknown -1, the result is square, and that branch leaves sizeForced
	 * unset.
	 */
	public void forceWidth(int _width) {
		if (height <= 2) {
			width = _width;
			height = _width;
		}
		else {
			float ratio = (float)width/height;
			width  = _width;
			height = Math.round(width/ratio);
			sizeForced = true;
		}
		
		if (height <= 2) height = _width;
	}
	
	/**
	 * callOnLoad fires when the load is queued, before any decoding; the 1 ms post runs the load
	 * on the background thread.
	 */
	public void startLoading() {
		synchronized(this) {
			if (updating == false) {
				updating = true;
				callOnLoad();
				handler.postDelayed(loadRunnable, 1);
			}			
		}
	}
	
	
	static class LoadRunner implements Runnable {
		WeakReference<ReloadableBitmapDrawable> drawableRef;
		public void setRef(ReloadableBitmapDrawable dr) {
			drawableRef = new WeakReference<ReloadableBitmapDrawable>(dr);
		}
		
		public void run() {
			ReloadableBitmapDrawable drawable = drawableRef.get();
			if (drawable != null) load();
		}
		
		ReloadableBitmapDrawable getRef() {
			return drawableRef.get();
		}
		
		public void load() {
			ReloadableBitmapDrawable drawable = getRef();
			if (drawable != null) {
				int maxSize;
				synchronized(drawable) {
					// These checks run under the lock: a cleared updating means there is nothing
					// to do, a cleared okToLoad means unload ran after the request, and an
					// existing bitmap needs no decode.
					if (drawable.updating == false) return;
					if (drawable.okToLoad == false) {
						drawable.updating = false;
						return;
					}
					if (drawable.bitmap != null) {
						drawable.updating = false;
						return;
					}				
					maxSize = drawable.maxSize;
				}

				try {
					loadCount++;
					Log.d(TAG, "load count = " + loadCount);
					// Decoding runs outside the lock, so draw and unload can proceed meanwhile;
					// the reference is fetched again afterwards because the drawable may have been
					// collected.
					Bitmap bmp = drawable.bmpLoader.load(maxSize);
					drawable = getRef();
					if (drawable == null) bmp = null;
					if (bmp != null) {
						boolean invalidate = true;
						synchronized (drawable) {
							if (!drawable.sizeForced) {
								drawable.width = bmp.getWidth();
								drawable.height = bmp.getHeight();
							}
							// okToLoad false here means unload ran during decoding, so the new
							// bitmap is recycled instead of kept. Resetting okToLoad makes the
							// next load wait for another draw.
							if (drawable.okToLoad) {
								drawable.bitmap = bmp;
							}
							else {
								bmp.recycle();
								invalidate = false;
							}
							drawable.okToLoad = false;
						}
						if (invalidate) {
							synchronized(drawable) {
								drawable.willInvalidate = true;
								// The invalidation reaches the main thread after a random delay of
								// 1 to 50 ms, and willInvalidate holds off drawing until it runs.
								mainHandler.postDelayed(drawable.invalidateRunnable, randomGen.nextInt(50) + 1);
								drawable.updating = false;
							}
						}
						else {
							synchronized(drawable) {
								drawable.updating = false;								
							}
						}
					}
					else if (drawable != null) {
						// No bitmap from the loader: clears updating so a later draw retries.
						synchronized(drawable) {
							drawable.updating = false;
						}
					}
				}
				catch (IOException e) {
					// On a read failure or out of memory, the bitmap stays null and updating
					// clears, so the next draw tries again.
					drawable = getRef();
					if (drawable != null) {
						synchronized(drawable) {
							drawable.bitmap = null;
							drawable.updating = false;
						}
					}
				}
				catch (OutOfMemoryError e) {
					drawable = getRef();
					if (drawable != null) {
						synchronized(drawable) {
							drawable.bitmap = null;
							drawable.updating = false;
						}
					}
				}

			}
		}
		
	}
	
	/**
	 * Recycles only bitmaps that have a loader to rebuild them, and drops any pending
	 * invalidation.
	 */
	public void unload() {
		synchronized(this) {
			okToLoad = false;
			if (bitmap != null) {
				if (bmpLoader != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			mainHandler.removeCallbacks(invalidateRunnable);
			willInvalidate = false;
		}
	}
	
	boolean willInvalidate = false;
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		
		synchronized(this) {
			okToLoad = true;
			// Nothing is painted while a load is queued or its invalidation is pending. A missing
			// bitmap starts a load, which can proceed because okToLoad was set just above.
			if (bitmap != null && updating == false && willInvalidate == false) {
				canvas.drawBitmap(bitmap, null, bounds, paint);
			}
			else if (bitmap == null) {
				startLoading();
			}
		}		
	}
	
	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth() {
		decodeSize();
		return width;
	}
	
	@Override
	public int getIntrinsicHeight() {
		decodeSize();
		return height;
	}

	static Rect testRect = new Rect();
	/**
	 * Unloads drawables in the direct children of layout that are out of sight and returns how
	 * many it unloaded. If the scroll view is not shown, every found drawable is unloaded;
	 * otherwise only those whose view gets false from getLocalVisibleRect. testRect is refilled
	 * from the scroll hit rect before each check because getLocalVisibleRect overwrites it.
	 */
	public static int unloadUnseen(ViewGroup scroll, ViewGroup layout) {
		int unloaded = 0;
		
		boolean isShown = scroll.isShown();
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			ReloadableBitmapDrawable rdraw = getFromView(v);
			if (rdraw != null) {
				scroll.getHitRect(testRect);
				if (isShown == false || v.getLocalVisibleRect(testRect) == false) {
					rdraw.unload();
					unloaded++;
				}
			}
		}
		return unloaded;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void unloadUnseen(ViewGroup group) {
		ViewGroup scroll = null;
		
		// The scroll container is either group itself or its parent, and the scroll view's first
		// child is taken as the content layout.
		if (group instanceof HorizontalScrollView || group instanceof ScrollView) {
			scroll = group;
		}
		else {
			ViewGroup parent = (ViewGroup)group.getParent();
			if (parent instanceof HorizontalScrollView || parent instanceof ScrollView) {
				scroll = parent;
			}
		}
		
		if (scroll == null) return;
		
		ViewGroup child = (ViewGroup)scroll.getChildAt(0);
		
		int total = unloadUnseen(scroll, child);
		
		// Besides the content's own children, this also checks the children of at most its first
		// five child groups.
		for (int i = 0; i < 5; i++) {
			if (i >= child.getChildCount()) break;
			View sub = child.getChildAt(i);
			if (sub instanceof ViewGroup) {
				ViewGroup groupSub = (ViewGroup)sub;
				total += unloadUnseen(scroll, groupSub);
			}
		}
	}
	
	public static void makeScrollReloadable(ViewGroup group) {
		makeScrollReloadable(group, false);
	}
	
	public static void addChildrenToList(ArrayList<View> list, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			list.add(group.getChildAt(i));
		}
	}
	
	/**
	 * Sets the layer type of the scroll view, the content and the content's children to none, or
	 * the scroll view's to software when softwareScroll is set. It then turns off drawing caches
	 * across the whole content tree and gives every found drawable a listener, so each load it
	 * queues unloads the unseen ones.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void makeScrollReloadable(ViewGroup group, boolean softwareScroll) {
		ViewGroup scroll = null;
		
		if (group instanceof HorizontalScrollView || group instanceof ScrollView) {
			scroll = group;
		}
		else {
			ViewGroup parent = (ViewGroup)group.getParent();
			if (parent instanceof HorizontalScrollView || parent instanceof ScrollView) {
				scroll = parent;
			}
		}
		
		if (scroll == null) return;
		
		ViewGroup child = (ViewGroup)scroll.getChildAt(0);
		final ViewGroup scrollGroup = scroll;
		OnLoadListener onLoad = new OnLoadListener() {

			@Override
			public void onLoad(ReloadableBitmapDrawable reloadBDrawable) {
				unloadUnseen(scrollGroup);
			}
			
		};

		
		if (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
			if (softwareScroll) {
				scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			else {
				scroll.setLayerType(View.LAYER_TYPE_NONE, null);
			}
			child.setLayerType(View.LAYER_TYPE_NONE, null);
			for (int i = 0; i < child.getChildCount(); i++) {
				View item = child.getChildAt(i);
				item.setLayerType(View.LAYER_TYPE_NONE, null);
			}			
		}
		scroll.setDrawingCacheEnabled(false);
		child.setDrawingCacheEnabled(false);
		
		ArrayList<View> views = new ArrayList<View>();
		addChildrenToList(views, child);
		
		// Depth-first walk with an explicit stack: each group pushes its children until the list
		// is empty.
		while (views.size() > 0) {
			View item = views.remove(views.size()-1);
			item.setDrawingCacheEnabled(false);
			if (item instanceof ViewGroup) {
				addChildrenToList(views, (ViewGroup)item);
			}

			ReloadableBitmapDrawable drawable = getFromView(item);
			if (drawable != null) {
				drawable.setOnLoadListener(onLoad);
			}
		}
	}
	
}
