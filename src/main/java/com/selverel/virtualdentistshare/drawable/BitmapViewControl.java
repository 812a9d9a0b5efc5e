/*
 * Manages a stack of overlaid BitmapViews, each holding one drawable layer (photo, mouth bounds,
 * upper and lower braces, teeth mask, drill fill, gum reshaping, items), all sharing one zoom and
 * pan through SynchMatrixListener. A single touch listener uses the mode field and adjustStep to
 * send each touch to the one drawable being edited. Effect settings (whitening, gum bleach, gum
 * reshaping) are kept in fields, and drawEffect applies them through DentistJNI native calls, on a
 * worker thread when started from the UI, to rebuild the current image from the original. Braces
 * and mouth-bounds points are stored per image index in points.xml on external storage, three
 * slots per index. Most public methods use the drawables, which exist only after the first
 * setMainImg call.
 */
package com.selverel.virtualdentistshare.drawable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.utils.BitmapUtils;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.DentistJNI;
import com.selverel.virtualdentistshare.utils.GenrealDialog;
import com.selverel.virtualdentistshare.utils.GraphHelper;
import com.selverel.virtualdentistshare.utils.SynchMatrixListener;
import com.selverel.virtualdentistshare.utils.UndoControl;
import com.selverel.widgets.BitmapView;
import com.selverel.widgets.ScrollZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapViewControl {

	// View
	private ArrayList<BitmapView> bitmapViewList = new ArrayList<BitmapView>();
	/**
	 * Used only to turn off hardware acceleration for the whole view stack in initBitmapView.
	 */
	private RelativeLayout mainLayout;
	/**
	 * These views are looked up by id in initBitmapView and are all hidden there until a mode or
	 * step shows them.
	 */
	private BitmapView bvMain, bvAdjustBounds, bvTeethMask;
	private BitmapView bvBracesUp, bvBracesDown;
	private BitmapView bvDrillFill;
	private BitmapView bvGumReshaping;
	private BitmapView bvItems;

	private Activity activity;

	private SynchMatrixListener synchMatrixListener;

	// bitmap view drawable list
	private ArrayList<BitmapViewDrawable> bvDrawableList = new ArrayList<BitmapViewDrawable>();
	/**
	 * Set by the first initDrawable call; updateMask, drawEffect and the leave-adjust branch of
	 * setAdjust do nothing until then.
	 */
	private boolean isInitalize = false;
	/**
	 * Chooses which drawable gets touches in the shared listener built by initBitmapView.
	 */
	private int mode = M_NONE;
	private static final int M_NONE = 0;
	private static final int M_FREE_DRAW = 1;
	private static final int M_ADJUST = 2;
	private static final int M_COMPARE = 3;
	private static final int M_RESHAPING = 4;
	private static final int M_ITEMS = 5;
	private static final int M_BRACE_ADJUST = 6;

	// bitmap view drawable
	private DrawableMain drawableMain;
	private DrawableAdjustBounds drawableAdjustBounds;
	private DrawableBraces drawableBracesUp;
	private DrawableBraces drawableBracesDown;
	private DrawableTeethMask drawableTeethMask;
	private DrawableDrillFill drawableDrillFill;
	private DrawableItems drawableItems;
	private DrawableGumReshaping drawableGumReshaping;

	// drawable size
	private int W;
	private int H;

	// variable
	private float whiteningVal = 0;
	private boolean whiteningOn = false;
	private float gumBleachVal = 0;
	private boolean gumBleachOn = false;
	/**
	 * drawEffect passes the ratio gumReshapingVal / gumReshapingMaxVal to the native reshape call.
	 */
	private double gumReshapingVal = 0;
	private double gumReshapingMaxVal = 0;
	private boolean gumReshapingOn = false;
	/**
	 * Passed to DrawableTeethMask.setMask by updateMask.
	 */
	private float maskAdjustVal = 0.5f;
	/**
	 * Holds one of the POS_ constants; setAdjust and bracesAvtive read it to decide which braces
	 * layer to show or make touchable.
	 */
	private int bracePos = POS_NONE;
	// null 3
	// upper 0
	// lower 1
	// full 2
	// braces
	public static final int POS_UPPER = 0;
	public static final int POS_LOWER = 1;
	public static final int POS_FULL = 2;
	public static final int POS_NONE = 3;

	// current image index
	private int curIndex = 0;

	// save points xml
	private String saveFilePath = "";
	private static final String SAVE_FILE_NAME = "points.xml";

	// thread
	private ReentrantLock dataLock = new ReentrantLock();

	// message
	private static final int MSG_LOG = 0;
	private static final int MSG_IMG_SAVED_DONE = 1;
	private static final int MSG_DONESHARESAVE = 2;
	private static final int MSG_REDRAW = 3;
	private static final int MSG_INVALIDATE = 4;
	/**
	 * Static, so each new instance's initHandler replaces it; new Handler() binds to the looper of
	 * the thread running the constructor.
	 */
	private static Handler mHandler;
	/**
	 * Shared by saveImage, shareImage and drawEffect; drawEffect will not start a render while it
	 * is showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * drawEffect checks whether this thread is alive so that a second render does not start while
	 * one is running.
	 */
	private Thread workThread;

	// adjust step
	private int adjustStep = -1;

	// general
	private GenrealDialog mDialog = new GenrealDialog();

	// TAG
	private static String TAG = "BitmapViewControl";

	// serializes the native image calls
	private ReentrantLock JNILock = new ReentrantLock();

	/**
	 * The handler is created first so background threads can post to it; then the default points
	 * file is made available and loaded, and every view is found and hidden. No drawables exist
	 * until setMainImg.
	 */
	public BitmapViewControl(Activity activity) {
		this.activity = activity;

		initHandler();
		initSaveLoad(activity);
		initBitmapView();
		closeAllView();
	}

	/**
	 * Creates or resets all drawables for this image and loads the stored points for index, then
	 * fits the main view to the image.
	 */
	public void setMainImg(Bitmap img, int index) {
		int w = img.getWidth();
		int h = img.getHeight();
		this.curIndex = index;

		initDrawable(w, h, img, index);
		bvMain.fitContents();
	}

	/**
	 * False before the first setMainImg, because drawableMain is created there.
	 */
	public boolean hasImg() {
		if (drawableMain == null)
			return false;

		return drawableMain.hasImg();
	}

	/**
	 * Passing false changes nothing; the layers are hidden by closeOtherView or closeAllView
	 * instead.
	 */
	public void setVisible(boolean isVisible) {
		if (isVisible) {
			bvMain.setVisibility(View.VISIBLE);
			bvDrillFill.setVisibility(View.VISIBLE);
			bvItems.setVisibility(View.VISIBLE);
			bvBracesUp.setVisibility(View.VISIBLE);
			bvBracesDown.setVisibility(View.VISIBLE);
			drawableMain.invalidateSelf();
			updateMask(true);
		}
	}

	/**
	 * Steps 1 to 4 count as adjust mode. Any other step leaves every mode.
	 */
	public void setAdjust(int step) {
		// closeOtherView runs first, leaving only the main view visible, so each case below only
		// has to show its own layer. For example, step 2 shows the upper braces view and gives
		// touches to drawableBracesUp alone.
		adjustStep = step;
		if (1 <= step && step <= 4) {
			mode = M_ADJUST;
		} else {
			mode = M_NONE;
		}
		closeOtherView();
		// adjust step
		switch (step) {
		case 0:
		case 5:
			// 0 and 5 leave adjust mode
			// 1 adjust mask position
			// 2 upper braces position
			// 3 lower braces position
			// 4 teeth mask
			if (isInitalize) {
				drawableBracesUp.setTouchActive(false);
				drawableBracesDown.setTouchActive(false);

				// With bracePos POS_FULL both braces layers are shown again; with POS_UPPER only
				// the upper one is.
				if (this.bracePos == POS_FULL || this.bracePos == POS_UPPER) {
					drawableBracesUp.setShowDrawable(false, true);
				} else {
					drawableBracesUp.setShowDrawable(false, false);
				}

				if (this.bracePos == POS_FULL || this.bracePos == POS_LOWER) {
					drawableBracesDown.setShowDrawable(false, true);
				} else {
					drawableBracesDown.setShowDrawable(false, false);
				}
				updateMask(true);
				setVisible(true);
				drawEffect(true);
			}
			break;
		case 1:
			// adjust mask bounds
			drawableBracesUp.sycOn = false;
			drawableBracesDown.sycOn = false;

			// allow
			drawableBracesUp.canAddNewPts = true;
			drawableBracesDown.canAddNewPts = true;

			bvAdjustBounds.setVisibility(View.VISIBLE);
			break;

		case 2:
			bvBracesUp.setVisibility(View.VISIBLE);

			// Enable braces drawable
			drawableBracesUp.setTouchActive(true);
			drawableBracesUp.setShowDrawable(true, false);

			// Disable another braces drawable
			drawableBracesDown.setTouchActive(false);
			drawableBracesDown.setShowDrawable(false, false);

			break;
		case 3:
			bvBracesDown.setVisibility(View.VISIBLE);

			// Disable braces drawable
			drawableBracesUp.setTouchActive(false);
			drawableBracesUp.setShowDrawable(false, false);

			// Enable another braces drawable
			drawableBracesDown.setTouchActive(true);
			drawableBracesDown.setShowDrawable(true, false);
			break;
		// closeAllView also hides the main view, so only the teeth mask layer stays visible in
		// this step.
		case 4:
			closeAllView();
			updateMask(true);
			bvTeethMask.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	public void closeAllView() {
		for (int i = 0; i < bitmapViewList.size(); ++i) {
			bitmapViewList.get(i).setVisibility(View.GONE);
		}
	}

	/**
	 * 0.5 counts as the neutral setting and turns whitening off; any other value, such as 0.7,
	 * turns it on. Either way the image is rebuilt.
	 */
	public void whitening(float val) {
		if (val == 0.5f) {
			whiteningVal = val;
			whiteningOn = false;
		} else {
			whiteningVal = val;
			whiteningOn = true;
		}
		drawEffect(true);
	}

	public void whiteningOn(boolean on) {
		whiteningOn = on;
		drawEffect(true);
	}

	/**
	 * Only leaves compare mode, showing the processed layers again.
	 */
	public void whiteningActive(boolean isActive) {
		compare(false);
	}

	/**
	 * Values outside 0 to 1 are ignored without a rebuild.
	 */
	public void gumBleach(float val) {

		if (val < 0 || val > 1.0)
			return;

		gumBleachVal = val;
		gumBleachOn = true;
		drawEffect(true);
	}

	public void gumBleachActive(boolean isActive) {
		compare(false);
	}

	public void teethMaskAdjust(float val) {
		maskAdjustVal = val;
		updateMask(true);
	}

	/**
	 * On the first activation, the drill layer gets the current processed image and the mouth mask
	 * path; later calls while active only change brush size and drill flag.
	 */
	public void freeDraw(int brushSize, boolean isDrill, boolean isactive) {
		if (isactive) {
			if (mode != M_FREE_DRAW) {
				mode = M_FREE_DRAW;

				Bitmap cur = drawableMain.getCurImg();
				Path maskPath = drawableAdjustBounds.getMaskPath();

				drawableDrillFill.setCurImg(cur);
				drawableDrillFill.setMaskPath(maskPath);

				drawableDrillFill.setActive(true);
			}
			drawableDrillFill.setBrushSize(brushSize);
			drawableDrillFill.setIsDrill(isDrill);

		} else {
			if (mode == M_FREE_DRAW) {
				mode = M_NONE;
			}
			drawableDrillFill.setActive(false);
		}

		drawableDrillFill.invalidateSelf();
	}

	/**
	 * Also sets free-draw mode, so touches go to the drill layer after clearing.
	 */
	public void freeDrawClear() {
		mode = M_FREE_DRAW;
		drawableDrillFill.clearDraw();
	}

	public void gumReshapingActive(boolean isActive) {

		compare(false);

		if (isActive) {
			mode = M_RESHAPING;
			gumReshapingOn = true;
		} else {

			if (mode == M_RESHAPING) {
				mode = M_NONE;
			}
		}
	}

	/**
	 * gumReshapingOn is cleared before drawEffect, so the rebuild skips the reshape call.
	 */
	public void gumReshapingReset() {
		mode = M_RESHAPING;
		drawableGumReshaping.reset();
		gumReshapingOn = false;
		drawEffect(true);
	}

	/**
	 * Sets the max to 1.0, so the ratio drawEffect passes is amount * 2; for example amount 0.25
	 * gives a ratio of 0.5.
	 */
	public void gumReshapingChange(float amount) {
		gumReshapingMaxVal = 1.0;
		gumReshapingVal = amount * 2.0;
		gumReshapingOn = true;
		drawEffect(true);
	}

	public void itemAdd(int ItemResID) {
		compare(false);
		// Each item is added with the shared close-icon drawable.
		drawableItems.addItem(ItemResID, R.drawable.item_close, activity);
	}

	public void itemChangeColor(int color) {
		compare(false);
		drawableItems.changeCurItemColor(color);
	}

	public void itemActive(boolean isActive) {
		compare(false);

		if (isActive) {
			mode = M_ITEMS;
			updateMask(true);
			drawableItems.changeMode(true);
		} else {

			if (mode == M_ITEMS) {
				mode = M_NONE;
			}

			drawableItems.changeMode(false);
		}
	}

	public void changeBraceColor(int color) {
		drawableBracesUp.changeBraceColor(color);
		drawableBracesDown.changeBraceColor(color);
	}

	/**
	 * Stores bracesPos for later use by setAdjust and bracesAvtive, and stops new points from
	 * being added until braces touch is turned off again.
	 */
	public void showBraces(int bracesType, int bracesPos, int color) {
		compare(false);
		this.bracePos = bracesPos;

		drawableBracesUp.canAddNewPts = false;
		drawableBracesDown.canAddNewPts = false;

		switch (bracesPos) {
		case POS_UPPER:
			drawableBracesUp.setSyc(false);
			drawableBracesDown.setSyc(false);
			drawableBracesUp.setTouchActive(true);
			drawableBracesUp.setShowDrawable(false, true);

			drawableBracesDown.setTouchActive(false);
			drawableBracesDown.setShowDrawable(false, false);
			drawableBracesUp.setBracesType(bracesType, color);
			break;
		case POS_LOWER:
			drawableBracesUp.setSyc(false);
			drawableBracesDown.setSyc(false);
			drawableBracesUp.setTouchActive(false);
			drawableBracesUp.setShowDrawable(false, false);

			drawableBracesDown.setTouchActive(true);
			drawableBracesDown.setShowDrawable(false, true);
			drawableBracesDown.setBracesType(bracesType, color);
			break;

		case POS_FULL:
			// Only the full position turns on syncing, which works through the mutual links added
			// with addSycItem in initDrawable.
			drawableBracesUp.setSyc(true);
			drawableBracesDown.setSyc(true);

			drawableBracesUp.setTouchActive(true);
			drawableBracesUp.setShowDrawable(false, true);

			drawableBracesDown.setTouchActive(true);
			drawableBracesDown.setShowDrawable(false, true);
			drawableBracesUp.setBracesType(bracesType, color);
			drawableBracesDown.setBracesType(bracesType, color);
			break;

		// Both braces are hidden and take no touches.
		case POS_NONE:
			drawableBracesUp.setTouchActive(false);
			drawableBracesUp.setShowDrawable(false, false);

			drawableBracesDown.setTouchActive(false);
			drawableBracesDown.setShowDrawable(false, false);
			break;
		}
	}

	/**
	 * Touch is enabled only on the braces layers that match bracePos; switching off restores point
	 * adding and leaves brace mode only if it was the current mode.
	 */
	public void bracesAvtive(boolean isActive) {

		compare(false);

		switch (bracePos) {
		case POS_UPPER:
			drawableBracesUp.setTouchActive(isActive);
			drawableBracesDown.setTouchActive(false);
			break;
		case POS_LOWER:
			drawableBracesUp.setTouchActive(false);
			drawableBracesDown.setTouchActive(isActive);
			break;

		case POS_FULL:
			drawableBracesUp.setTouchActive(isActive);
			drawableBracesDown.setTouchActive(isActive);
			break;

		case POS_NONE:
			drawableBracesUp.setTouchActive(false);
			drawableBracesDown.setTouchActive(false);
			break;
		}

		if (isActive) {
			// While active, points can only be moved, not added, and both layers sync.
			drawableBracesUp.sycOn = true;
			drawableBracesDown.sycOn = true;
			drawableBracesUp.canAddNewPts = false;
			drawableBracesDown.canAddNewPts = false;
			mode = M_BRACE_ADJUST;
		} else {
			drawableBracesUp.canAddNewPts = true;
			drawableBracesDown.canAddNewPts = true;
			if (mode == M_BRACE_ADJUST) {
				mode = M_NONE;
			}
		}
	}

	/**
	 * Each image index owns three slots: index * 3 for upper braces, index * 3 + 1 for lower
	 * braces and index * 3 + 2 for mouth bounds; index 2, for example, uses slots 6, 7 and 8.
	 * Negative indexes are ignored.
	 */
	public void savePoints(int index) {
		if (index >= 0) {
			dataLock.lock();
			this.tmpSaveIndex = index;
			dataLock.unlock();
			// save braces and mask bounds points
			dataLock.lock();
			drawableBracesUp.savePts(tmpSaveIndex * 3);
			drawableBracesDown.savePts(tmpSaveIndex * 3 + 1);
			drawableAdjustBounds.savePts(tmpSaveIndex * 3 + 2);
			dataLock.unlock();
		}
	}

	public void removePoints(int index) {
		if (index >= 0) {
			dataLock.lock();
			this.tmpSaveIndex = index;
			dataLock.unlock();
			dataLock.lock();
			DrawablePoints.RemovePts(tmpSaveIndex * 3);
			DrawablePoints.RemovePts(tmpSaveIndex * 3);
			DrawablePoints.RemovePts(tmpSaveIndex * 3);
			dataLock.unlock();
		}
	}

	/**
	 * The step numbers match setAdjust: 2 is the upper braces, 3 the lower.
	 */
	public void removeLastPts(int adjustStep) {
		if (adjustStep == 2) {
			drawableBracesUp.removeLastPts();
		} else if (adjustStep == 3) {
			drawableBracesDown.removeLastPts();
		}
	}

	/**
	 * Writes every stored point set to the path prepared by initSaveLoad.
	 */
	public void savePtsToFile() {
		dataLock.lock();
		DrawablePoints.SaveAll(saveFilePath);
		dataLock.unlock();
	}

	/**
	 * The worker first rebuilds the current image from the original with the active effects, then
	 * getCurImgBitmap paints the overlays onto it. The file write itself is posted to the main
	 * thread, and the completion callback rebuilds the image again and asks the handler to redraw.
	 */
	public void saveImage() {
		progressDialog = ProgressDialog.show(activity, "", "Saving...");
		progressDialog.setCancelable(false);

		this.workThread = new Thread() {
			public void run() {
				try {
					drawEffect(false);
					Bitmap saveImg = getCurImgBitmap();

					if (saveImg != null) {
						saveImage(saveImg, new BitmapUtils.OnSaveCompleteListener() {
							@Override
							public void onSaveComplete(File saved) {
								drawEffect(false);

								progressDialog.dismiss();

								Message msg = Message.obtain();
								msg.what = MSG_INVALIDATE;
								mHandler.sendMessage(msg);
							}
						});
					} else {
						progressDialog.dismiss();
					}

				} catch (Exception e) {
					progressDialog.dismiss();
					Message msg = Message.obtain();
					msg.obj = "can't save image.";
					msg.what = MSG_LOG;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			};
		};

		this.workThread.start();

	}

	/**
	 * Unlike saveImage, there is no rebuild before the overlays are painted. The saved file's path
	 * goes to the handler in MSG_DONESHARESAVE, where the share chooser is started.
	 */
	public void shareImage() {
		progressDialog = ProgressDialog.show(activity, "", "Saving...");
		progressDialog.setCancelable(false);

		Thread thread = new Thread() {
			public void run() {
				Bitmap saveImg = getCurImgBitmap();

				if (saveImg != null) {
					saveImage(saveImg, new BitmapUtils.OnSaveCompleteListener() {
						@Override
						public void onSaveComplete(File saved) {
							drawEffect(false);
							Message msg = Message.obtain();
							msg.obj = saved.getAbsolutePath();
							msg.what = MSG_DONESHARESAVE;
							mHandler.sendMessage(msg);

							// save done
							progressDialog.dismiss();
						}
					});
				} else {
					progressDialog.dismiss();
				}
			};
		};

		thread.start();
	}

	/**
	 * Draws the overlays onto the current image and returns it.
	 * 
	 * @return the current image, or null if there is none
	 */
	public Bitmap getCurImgBitmap() {

		Bitmap saveImg = drawableMain.getCurImg();
		if (saveImg == null)
			return null;

		Canvas canvas = new Canvas(saveImg);
		drawableItems.draw(canvas);
		drawableDrillFill.draw(canvas);
		drawableBracesUp.draw(canvas);
		drawableBracesDown.draw(canvas);

		return saveImg;
	}

	/**
	 * Toggled by compare() with no arguments.
	 */
	boolean showOrig = false;

	public void compare() {
		showOrig=!showOrig;
		compare(showOrig);
	}

	/**
	 * Showing the original hides every other layer; going back shows the layers again and
	 * refreshes the masks.
	 */
	public void compare(boolean showOrig) {
		if (showOrig) {
			drawableMain.showOrig = true;
			closeOtherView();
			drawableMain.invalidateSelf();
		} else {
			drawableMain.showOrig = false;
			setVisible(true);
		}
	}

	public void fitViewContents() {
		bvMain.fitContents();
	}

	/**
	 * Resets the drawables in the order of bvDrawableList; does nothing before the first
	 * setMainImg, because the list is empty until then.
	 */
	public void clearAll() {
		for (int i = 0; i < bvDrawableList.size(); ++i) {
			bvDrawableList.get(i).reset();
		}
	}

	/**
	 * Worker threads post here so that toasts, invalidation, rebuilds and the share intent run on
	 * the handler's thread.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_LOG:
					String log = (String) msg.obj;
					mDialog.ToastLong(activity, log);
					break;

				case MSG_INVALIDATE:
					GraphHelper.invalidateAll(activity);
					bvMain.invalidate();
					break;

				case MSG_IMG_SAVED_DONE:
					drawEffect(true);
					break;

				case MSG_DONESHARESAVE:
					String savepath = (String) msg.obj;
					if (savepath != null) {
						Intent sharingIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						Uri screenshotUri = Uri.parse("file://" + savepath);
						sharingIntent.setType("image/png");
						sharingIntent.putExtra(Intent.EXTRA_STREAM,
								screenshotUri);
						activity.startActivity(Intent.createChooser(
								sharingIntent, "Share image using"));
					}
					break;

				case MSG_REDRAW:
					drawEffect(true);
					break;
				}
			}
		};
	}

	/**
	 * Every view gets the same touch listener and joins the same SynchMatrixListener, so whichever
	 * view takes a touch, the routing is decided by mode, and zoom and pan stay aligned across
	 * layers.
	 */
	private void initBitmapView() {
		synchMatrixListener = new SynchMatrixListener();
		bvMain = (BitmapView) activity.findViewById(R.id.bitmapview0);
		bvDrillFill = (BitmapView) activity.findViewById(R.id.bitmapview1);
		bvItems = (BitmapView) activity.findViewById(R.id.bitmapview2);
		bvBracesUp = (BitmapView) activity.findViewById(R.id.bitmapview3);
		bvBracesDown = (BitmapView) activity.findViewById(R.id.bitmapview4);

		bvAdjustBounds = (BitmapView) activity.findViewById(R.id.bitmapview5);
		bvTeethMask = (BitmapView) activity.findViewById(R.id.bitmapview6);
		bvGumReshaping = (BitmapView) activity.findViewById(R.id.bitmapview7);

		mainLayout = (RelativeLayout) activity.findViewById(R.id.MainView);
		GraphHelper.disableHardwareAccelerated(mainLayout);

		bitmapViewList.add(bvMain);
		bitmapViewList.add(bvAdjustBounds);
		bitmapViewList.add(bvBracesUp);
		bitmapViewList.add(bvBracesDown);
		bitmapViewList.add(bvTeethMask);
		bitmapViewList.add(bvDrillFill);
		bitmapViewList.add(bvGumReshaping);
		bitmapViewList.add(bvItems);

		ScrollZoomView.OnTouchEventListener touch = new ScrollZoomView.OnTouchEventListener() {
			// One TouchEventPass is reset and returned on every call, so callers get the same
			// object each time.
			ScrollZoomView.TouchEventPass ret = new ScrollZoomView.TouchEventPass();

			@Override
			public ScrollZoomView.TouchEventPass onTouchEvent(ScrollZoomView view,
					TouchEvent event) {

				ret.reset();

				// In adjust mode only steps 1 to 3 are routed; other steps return the reset
				// result.
				if (mode == M_ADJUST) {

					switch (adjustStep) {
					case 1:
						ret.forceReturnValue = drawableAdjustBounds
								.onTouchDrawable(event);
						// When the drawable consumes the touch, the result is forced and the
						// default scroll and zoom are skipped; otherwise default handling runs.
						ret.forceReturn = ret.forceReturnValue;
						ret.doDefault = !ret.forceReturnValue;
						break;
					case 2:
						drawableBracesUp.canAddNewPts = true;
						ret.forceReturnValue = drawableBracesUp
								.onTouchDrawable(event);
						ret.forceReturn = ret.forceReturnValue;
						ret.doDefault = !ret.forceReturnValue;
						break;
					case 3:
						drawableBracesDown.canAddNewPts = true;
						ret.forceReturnValue = drawableBracesDown
								.onTouchDrawable(event);
						ret.forceReturn = ret.forceReturnValue;
						ret.doDefault = !ret.forceReturnValue;
						break;
					}

				} else if (mode == M_FREE_DRAW) {
					ret.forceReturnValue = drawableDrillFill
							.onTouchDrawable(event);
					ret.forceReturn = ret.forceReturnValue;
					ret.doDefault = !ret.forceReturnValue;

				} else if (mode == M_RESHAPING) {
					ret.forceReturnValue = drawableGumReshaping
							.onTouchDrawable(event);
					ret.forceReturn = ret.forceReturnValue;
					ret.doDefault = !ret.forceReturnValue;

				} else if (mode == M_ITEMS) {
					ret.forceReturnValue = drawableItems.onTouchDrawable(event);
					ret.forceReturn = ret.forceReturnValue;
					ret.doDefault = !ret.forceReturnValue;

				} else if (mode == M_BRACE_ADJUST) {
					// The || short-circuits: if the upper braces consume the touch, the lower
					// braces never see it.
					ret.forceReturnValue = drawableBracesUp
							.onTouchDrawable(event)
							|| drawableBracesDown.onTouchDrawable(event);

					ret.forceReturn = ret.forceReturnValue;
					ret.doDefault = !ret.forceReturnValue;
				}

				return ret;
			}
		};

		for (int i = 0; i < bitmapViewList.size(); ++i) {
			BitmapView cur_view = bitmapViewList.get(i);
			cur_view.setVisibility(View.GONE);
			cur_view.setOnTouchEventListener(touch);
			synchMatrixListener.add(cur_view);
		}
	}

	/**
	 * The first call creates every drawable and binds it to its view. Later calls resize and reset
	 * the existing ones, set the new original image and link the two braces drawables again. Both
	 * paths then clear undo, load points for index, refresh masks, leave compare mode and reset
	 * effect values.
	 */
	private void initDrawable(int W, int H, Bitmap mainImg, int index) {
		if (!isInitalize) {
			// create new
			drawableMain = new DrawableMain(W, H);
			bvMain.setDrawable(drawableMain);
			drawableMain.setOriginImg(mainImg);

			drawableAdjustBounds = new DrawableAdjustBounds(W, H);
			bvAdjustBounds.setDrawable(drawableAdjustBounds);

			drawableBracesUp = new DrawableBraces(W, H, activity);
			bvBracesUp.setDrawable(drawableBracesUp);

			drawableBracesDown = new DrawableBraces(W, H, activity);
			bvBracesDown.setDrawable(drawableBracesDown);

			drawableTeethMask = new DrawableTeethMask(W, H);
			bvTeethMask.setDrawable(drawableTeethMask);

			drawableDrillFill = new DrawableDrillFill(W, H);
			bvDrillFill.setDrawable(drawableDrillFill);

			drawableGumReshaping = new DrawableGumReshaping(W, H);
			bvGumReshaping.setDrawable(drawableGumReshaping);
			// Reshaping from touches reports an amount and max that replace the stored values and
			// trigger a rebuild.
			drawableGumReshaping
					.setCallbackReshaping(new DrawableGumReshaping.CallbackReshaping() {
						@Override
						public void onGumReshaping(double amount, double max) {
							gumReshapingMaxVal = max;
							gumReshapingVal = amount;
							gumReshapingOn = true;
							drawEffect(true);
						}
					});

			drawableItems = new DrawableItems(W, H);
			bvItems.setDrawable(drawableItems);

			// Each braces drawable is linked to the other, which the setSyc calls in showBraces
			// use.
			drawableBracesUp.addSycItem(drawableBracesDown);
			drawableBracesDown.addSycItem(drawableBracesUp);

			// -- 0 main
			// -- 1 AdjustMask
			// -- 2 braces up
			// -- 3 braces down
			// -- 4 teeth mask
			// -- 5 drill fill
			// -- 6 gum reshaping
			// -- 7 items

			bvDrawableList.add(drawableMain);
			bvDrawableList.add(drawableAdjustBounds);
			bvDrawableList.add(drawableBracesUp);
			bvDrawableList.add(drawableBracesDown);
			bvDrawableList.add(drawableTeethMask);
			bvDrawableList.add(drawableDrillFill);
			bvDrawableList.add(drawableGumReshaping);
			bvDrawableList.add(drawableItems);

			isInitalize = true;
		} else {
			// update size
			updateDrawableSize(W, H);

			// reset all
			for (int i = 0; i < bvDrawableList.size(); ++i) {
				bvDrawableList.get(i).reset();
			}

			drawableMain.setOriginImg(mainImg);

			drawableBracesUp.addSycItem(drawableBracesDown);
			drawableBracesDown.addSycItem(drawableBracesUp);
		}

		UndoControl.clearAllUndo();
		loadAllPoints(index);
		updateMask(false);
		compare(false);

		// reset effect values
		whiteningVal = 0;
		whiteningOn = false;
		gumBleachVal = 0;
		gumBleachOn = false;
		gumReshapingVal = 0;
		// Default divisor for the reshape ratio until a reshape value arrives.
		gumReshapingMaxVal = 100;
		gumReshapingOn = false;
		maskAdjustVal = 0.5f;
	}

	/**
	 * The teeth mask is built from the original image, the mouth-bounds mask and maskAdjustVal.
	 * The same mouth path is given to the drill, items and braces layers. With false, only the
	 * data is updated, which drawEffect and initDrawable use.
	 */
	private void updateMask(boolean invalidateSelf) {
		if (drawableMain == null || !isInitalize)
			return;

		Bitmap cur = drawableMain.getOriginImg();
		Bitmap bit8mask = drawableAdjustBounds.getMask();

		// teeth mask
		drawableTeethMask.setMask(cur, bit8mask, maskAdjustVal);

		// drill fill
		// get adjustbounds mask path
		Path maskPath = drawableAdjustBounds.getMaskPath();
		drawableDrillFill.setMaskPath(maskPath);
		drawableDrillFill.redrawAllPath();

		drawableItems.setMaskPath(maskPath);

		drawableBracesUp.setMaskPath(maskPath);
		drawableBracesDown.setMaskPath(maskPath);

		if (invalidateSelf) {
			drawableItems.invalidateSelf();
			drawableDrillFill.invalidateSelf();
			drawableBracesUp.updateBraceImage();
			drawableBracesDown.updateBraceImage();
		}
	}

	/**
	 * With true, a worker is started only if no render thread is alive and no dialog is showing;
	 * otherwise the request is dropped. With false, the rebuild runs on the calling thread.
	 */
	private void drawEffect(boolean isUIthread) {

		if (isInitalize) {
			if (isUIthread) {
				if ((workThread == null || !workThread.isAlive())
						&& (progressDialog == null || !progressDialog
								.isShowing())) {
					progressDialog = ProgressDialog.show(activity, "",
							"Please Waiting...");
					progressDialog.setCancelable(true);

					this.workThread = new Thread() {
						public void run() {
							drawEffect(false);
							progressDialog.dismiss();
							Message msg = Message.obtain();
							msg.what = MSG_INVALIDATE;
							mHandler.sendMessage(msg);
						};
					};

					this.workThread.start();
				}
			} else {
				Bitmap cur = drawableMain.getOriginImg();
				if (cur != null) {

					// Tracks whether curNew holds a result yet: the first active effect reads the
					// original, and later effects read and write curNew in place. If no effect is
					// on, the original itself becomes the current image.
					boolean first = true;

					Bitmap mouthMask = drawableAdjustBounds.getMask();
					Bitmap teethMask = drawableTeethMask.getMask();

					// Without a teeth mask, the mouth mask is used in its place.
					if (teethMask == null) {
						teethMask = mouthMask;
						Log.d(TAG, "null mask..");
					}

					Bitmap curNew = drawableMain.getCurImg();
					curNew.eraseColor(Color.TRANSPARENT);

					long timestart = System.currentTimeMillis();

					// Only one native processing pass runs at a time, across all threads.
					JNILock.lock();
					if (gumReshapingOn) {
						DentistJNI.reshapeGums(cur, mouthMask, curNew,
								(float) (gumReshapingVal / gumReshapingMaxVal));
						first = false;
					}

					if (whiteningOn) {
						if (first) {
							DentistJNI.whitenTeeth(cur, teethMask, curNew,
									whiteningVal);
							first = false;
						} else {
							DentistJNI.whitenTeeth(curNew, teethMask, curNew,
									whiteningVal);
						}
					}

					if (gumBleachOn) {
						if (first) {

							// blur val
							drawableAdjustBounds.getMaskPath().computeBounds(
									maskBounds, true);
							// The blur radius is 5% of the mouth bounds width, at least 10: a
							// width of 400 gives 20, while 150 gives 7, which is raised to 10.
							int pathBlurVal = (int) (maskBounds.width() * 0.05);
							Log.d(TAG, "blur val:" + pathBlurVal);
							int blurVal = 10;

							if (pathBlurVal > 10) {
								blurVal = pathBlurVal;
							}

							DentistJNI.boxBlurNative(mouthMask, blurVal);

							DentistJNI.bleachGums(cur, mouthMask, teethMask,
									curNew, gumBleachVal);
							first = false;
						} else {

							// blur val
							drawableAdjustBounds.getMaskPath().computeBounds(
									maskBounds, true);
							int pathBlurVal = (int) (maskBounds.width() * 0.05);
							Log.d(TAG, "blur val:" + pathBlurVal);
							DentistJNI.boxBlurNative(mouthMask,
									pathBlurVal > 10 ? pathBlurVal : 10);

							DentistJNI.bleachGums(curNew, mouthMask,
									teethMask, curNew, gumBleachVal);
						}
					}
					JNILock.unlock();
					// Masks are refreshed without invalidating, because this may run off the UI
					// thread; the handler invalidates afterwards.
					updateMask(false);

					long timeend = System.currentTimeMillis();
					long timelen = timeend - timestart;

					Log.d(TAG, "drawing time:" + timelen);

					// set result
					if (!first) {
						drawableMain.setCurImg(curNew);
						drawableDrillFill.setCurImg(curNew);
					} else {
						drawableMain.setCurImg(cur);
						drawableDrillFill.setCurImg(cur);
					}
				}
			}
		}
	}

	/**
	 * Resizes all drawables before they are reset in initDrawable.
	 */
	private void updateDrawableSize(int W, int H) {
		for (int i = 0; i < bvDrawableList.size(); ++i) {
			bvDrawableList.get(i).setSize(W, H);
		}
		this.W = W;
		this.H = H;
	}

	/**
	 * Unlike closeAllView, leaves the main view visible.
	 */
	private void closeOtherView() {
		for (int i = 0; i < bitmapViewList.size(); ++i) {
			bitmapViewList.get(i).setVisibility(View.GONE);
		}
		bvMain.setVisibility(View.VISIBLE);
	}

	/**
	 * On first run, copies the default points asset to points.xml in the external storage root,
	 * then loads every point set from it. IO errors are only printed, which leaves the store
	 * without the file's data.
	 */
	private void initSaveLoad(Context ctx) {
		try {
			String extStorageDirectory = Environment
					.getExternalStorageDirectory().toString();
			final File myDir = new File(extStorageDirectory);

			if (!myDir.exists()) {
				myDir.mkdirs();
			}

			saveFilePath = myDir.getPath() + "/" + SAVE_FILE_NAME;
			File file = new File(saveFilePath);
			InputStream in;
			OutputStream out;

			if (!file.exists()) {
				// if save points xml not exists then copy one from assets
				in = ctx.getAssets().open("points/default_points.xml");
				out = null;
				try {
					out = new FileOutputStream(file);

					// Transfer bytes from in to out
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					// Setting each stream to null after closing it keeps the finally block from
					// closing it twice; the finally block closes only streams left open by an
					// exception.
					in.close();
					in = null;

					out.flush();
					out.close();
					out = null;
				} finally {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
			}

			DrawablePoints.LoadAll(saveFilePath);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written under dataLock by savePoints and removePoints before the slot numbers are computed.
	 */
	int tmpSaveIndex = 0;

	/**
	 * A negative index loads only the mouth bounds, from slot 2. Otherwise all three slots of the
	 * index are loaded, and if the mouth bounds slot has nothing, slot 2 is used instead.
	 */
	private void loadAllPoints(int index) {
		dataLock.lock();

		if (index < 0) {
			drawableAdjustBounds.loadPts(2);
		} else {
			drawableBracesUp.loadPts(index * 3);
			drawableBracesDown.loadPts(index * 3 + 1);
			if (!drawableAdjustBounds.loadPts(index * 3 + 2)) {
				drawableAdjustBounds.loadPts(2);
			}
		}
		dataLock.unlock();
	}

	/**
	 * Reused scratch rectangle that drawEffect fills with the mouth path bounds.
	 */
	RectF maskBounds = new RectF();

	/**
	 * Returns at once; the save runs later on the main thread and reports through the listener.
	 */
	private void saveImage(final Bitmap bmp, final BitmapUtils.OnSaveCompleteListener l) {
		// saving is posted to the main thread
		ThreadUtils.getMainHandler().post(new Runnable() {
			@Override
			public void run() {

				BitmapUtils.saveToPictures(activity, bmp,
						"Virtual_Destist_", l);
			}
		});
	}

}
