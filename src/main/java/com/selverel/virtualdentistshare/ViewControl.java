/*
 * Drives the screen flow of a dental photo editor. It switches one Android activity between a
 * photo-choosing start screen, an editing screen with bottom tool menus, and a four-step adjust
 * wizard, by hiding and showing fixed lists of views and by forwarding user actions to a
 * BitmapViewControl that holds the picture and its edits. The constructor finds and sizes the
 * views from the screen width and height, then fills the three view lists that clearAllView hides.
 * curState and lastState record the current and previous screen, and toStart and toAdjust read
 * lastState to decide where to go back to. curIndex ties the shown picture to a position in
 * modelInfo, which is kept in step with the gallery's children: the built-in asset models first,
 * then saved user photos.
 */
package com.selverel.virtualdentistshare;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.widget.BarButton;
import com.selverel.libs.widget.SeekBarEx;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.virtualdentist.R;
import com.selverel.virtualdentistshare.drawable.BitmapViewControl;
import com.selverel.virtualdentistshare.utils.BarDrawable2;
import com.selverel.virtualdentistshare.utils.GenrealDialog;
import com.selverel.virtualdentistshare.utils.GraphHelper;
import com.selverel.virtualdentistshare.utils.ImgButton;
import com.selverel.virtualdentistshare.utils.UndoControl;
import com.selverel.virtualdentistshare.widgets_modified.BarMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ViewControl implements View.OnClickListener {

	// ==============================================================
	// UI constants
	
	private static final String[] bracesOption = new String[] { "Upper",
			"Lower", "Full", "None", "Cancel" };
	/**
	 * Asset paths of the built-in models. Their count decides which indices load from assets:
	 * toModel treats any index below models.length (0 to 3) as a built-in model and anything
	 * higher as a saved file.
	 */
	private static final String[] models = new String[] { "model/model1.png",
			"model/model2.png", "model/model3.png", "model/model4.png" };
	/**
	 * Labels by position: entries 0 to 5 name the tool menu items and entries 6 to 9 name the
	 * braces sub-menu items.
	 */
	private static final String[] Menu_Name = new String[] { "BRACES",
			"WHITENING", "VENEERS", "FILLING", "GUM BLEACHING",
			"GUM RESHAPING", "METAL1", "METAL2", "CLEAR", "COLOR" };
	/**
	 * Labels for the main bottom menu, used in the same order as MENU_NEW_PHOTO through MENU_UNDO.
	 */
	private static final String[] Menu_Name0 = new String[] { "NEW PHOTO",
			"ADJUST", "SAVE", "SHARE", "COMPARE", "UNDO" };


	// low memory & error message
	private static final String STR_OUT_OF_MEMORY = "Out of Memory, Please Choose a Smaller Size Image.";

	
	
	// Bottom menu type
	private enum MenuType {
		/**
		 * Each bar item is added with one of these values as its context object, and the bar click
		 * handlers cast it back to tell which item was pressed.
		 */
		MENU_NEW_PHOTO, MENU_ADJUST, MENU_SAVE, MENU_SHARE, MENU_COMPARE, MENU_UNDO, MENU_BRACES, MENU_WHITENING, MENU_VENEERS, MENU_FILLING, MENU_BLEACHING, MENU_RESHAPING, MENU_METAL1, MENU_METAL2, MENU_CLEAR, MENU_COLOR
		
	}
	
	// UI state
	public static final int S_START = 0;
	/**
	 * The editing screen, entered only through toModel().
	 */
	public static final int S_MODEL = 1;
	public static final int S_FIN = 2;
	/**
	 * The adjust wizard; while in it adjustStep holds the step from 1 to 4.
	 */
	public static final int S_ADJUST = 3;
	public static final int S_CREATE = 4;
	/**
	 * While in this state onBackButton consumes the back key without changing anything.
	 */
	public static final int S_SETBOUNDS = 5;


	/**
	 * Implemented by the owner and stored in callbackChoosePhoto; onClick calls takePhoto for the
	 * camera button and albumPhoto for the album button.
	 */
	interface onChoosePhoto {
		public void takePhoto();

		public void albumPhoto();
	}

	/**
	 * Must be assigned before the camera or album button can be pressed, because onClick calls it
	 * without a null check.
	 */
	public ViewControl.onChoosePhoto callbackChoosePhoto;
	// =======================================
	
	private static final float WIDGETS_SIZE = 0.15f;
	/**
	 * Height of one bottom menu row as a fraction of screen height; showMenu doubles it so both
	 * rows fit. With H = 1920 that is 134 px for one row and 268 px for two.
	 */
	private static final float BOTTOM_MENU_SIZE = 0.07f;

	/**
	 * Width of the start-screen side bar as a fraction of screen width; initSetView derives the
	 * bar's height from it with a 106:836 width-to-height ratio.
	 */
	private static final float MENU_BAR_WIDTH_RATIO = (0.12f);
	/**
	 * Fractions of the side bar height given to the camera and album buttons; the model ratio
	 * sizes the gallery strip.
	 */
	private static final float MENU_BAR_CAMERA_RATIO = (0.30622008f);
	private static final float MENU_BAR_MODEL_RATIO = (0.34688994f);
	private static final float MENU_BAR_ALBUM_RATIO = (MENU_BAR_MODEL_RATIO);

	
	private Context ctx;
	private Activity activity;

	/**
	 * Screen width and height in pixels from the constructor; nearly every size set in this class
	 * is derived from them.
	 */
	private int W, H;

	private BitmapViewControl bitmapViewControl;

	

	/**
	 * Current wizard step. The Back and Next buttons and onBackButton pass this value minus or
	 * plus one to toAdjust.
	 */
	private int adjustStep = 0;
	
	/**
	 * Both fields change only inside changeState, which moves the old curState into lastState.
	 */
	public int curState = S_START;
	public int lastState = S_START;

	/**
	 * Views belonging to each screen. clearAllView hides every view in all three lists, and each
	 * screen method then shows its own list; btMenu0 is in two lists so it stays visible on both
	 * the start and editing screens.
	 */
	private ArrayList<View> startButtonList = new ArrayList<View>();
	private ArrayList<View> modelButtonList = new ArrayList<View>();
	private ArrayList<View> adjustButtonList = new ArrayList<View>();
	
	private BottomMenuView2 btMenu0, btMenu2;

	private Button btBar; // title bar button
	private Button btClose; // title bar close button
	private ImgButton btPhoto;
	private ImgButton btAlbum;


	private int textSizeSmall;
	private int textSizeMedium;
	private int textSizeLarge;

	private LinearLayout gallery;

	private WidgetsBarces barmenu_barces;
	private WidgetsWhitening widgets_whitening;
	private WidgetsVenners widgets_veneers;
	private WidgetsFilling widgets_filling;
	private WidgetsGumBleaching widgets_bleaching;
	private WidgetsGumReshaping widgets_reshaping;
	private GenrealDialog dialog;
	private int curBraceType = 0;

	private Button menuBar;
	private Button menuBarPad;

	private Button btRotate;
	/**
	 * View ids of the built-in gallery thumbnails, by model index.
	 */
	private int[] models_id = new int[models.length];

	/**
	 * One gallery entry. imagePath is null for a built-in asset model and a file path for a saved
	 * user photo; viewID is the thumbnail's generated view id, used to map a clicked view back to
	 * its index.
	 */
	public class ModelInfo {
		public ModelInfo(String imagePath, int id) {
			super();
			this.imagePath = imagePath;
			this.viewID = id;
		}

		public String imagePath;
		public int viewID;
	};

	private ArrayList<ModelInfo> modelInfo = new ArrayList<ModelInfo>();

	/**
	 * Index of the picture being edited: -1 for a new photo not yet in the gallery, 0 to 3 for
	 * built-in models, higher for saved photos. Starting at -2 makes the first setMainImage call
	 * differ from it for any index, including 0.
	 */
	private int curIndex = -2;

	/**
	 * One selection state per tool item; setSelected reads and sets these to open at most one tool
	 * panel.
	 */
	private BarDrawable2[] menu2drawable_list = new BarDrawable2[6];
	/**
	 * Filled with nulls by initBottomMenu0 and passed as the item drawables of the main menu.
	 */
	private BarDrawable2[] menu0drawable_list = new BarDrawable2[6];

	/**
	 * Tool panels in the same order as the tool menu: 0 braces, 1 whitening, 2 veneers, 3 filling,
	 * 4 gum bleaching, 5 gum reshaping.
	 */
	private View[] menu2subView = new View[6];

	private ImageView viewExample;
	private TextView textview0, textview1, textview2;
	private SeekBarEx seekbarex;
	private Button btNext, btBack;
	private View creatorBG;
	private View creatorBG2;

	/**
	 * This class's own copy of the picture being edited; setMainImage and the rotate button
	 * replace it and clearAll recycles it.
	 */
	private Bitmap curModelImg = null;

	/**
	 * Thumbnail height, kept so addGalleryImage sizes new thumbnails the same as those built in
	 * initGallery.
	 */
	int galleryHeight = 0;

	/**
	 * Icon of the braces color item; colorChanged tints it with the chosen color.
	 */
	Drawable braceColorDrawable = null;

	// ==============================================================
	
	public void setMainImage(Bitmap img, int index) {
		// The picture is reloaded only when the index changes, except that -1 always passes
		// because every new, unsaved photo shares that index.
		if (index != curIndex || index == -1) {

			// Skipped when the caller passes the bitmap already held, since copying and then
			// recycling it would destroy the picture in use. Otherwise an immutable ARGB_8888 copy
			// is kept and the caller's bitmap is recycled, so the caller must not use img
			// afterwards.
			if (img != curModelImg) {
				curModelImg = img.copy(Bitmap.Config.ARGB_8888, false);
				// recycle the origin image
				img.recycle();

				System.gc();
			}

			curIndex = index;
			bitmapViewControl.setMainImg(curModelImg, index);
		}
	}

	// ==============================================================
	
	public void toModel(int index) {

		// -1 means the user has not picked a picture.
		if (index == -1) {
			dialog.ToastShort(ctx, "Please select a photot first.");
			return;
		}

		boolean isUserImage = true;

		// Built-in models are read through the asset manager; other indices look up the saved file
		// path in modelInfo.
		if (index < models.length)
			isUserImage = false;

		if (!isUserImage) {
			try {
				Bitmap img = BitmapUtils.getImageFromStream(ctx.getAssets()
						.open(models[index]), 1);
				setMainImage(img, index);

				toModel();
			} catch (IOException e) {
				// On a read failure the screen stays as it was.
				e.printStackTrace();
			}
		} else {
			Bitmap img = decodeBitmapFile(modelInfo.get(index).imagePath);
			// decodeBitmapFile returns null for a missing file, a read error or a second
			// out-of-memory, and all three are reported with the out-of-memory message.
			if (img == null) 
				DialogUtils.showOk(ctx, STR_OUT_OF_MEMORY);
			else {
				setMainImage(img, index);
				toModel();
			}
		}
	}

	/**
	 * Decodes the file as ARGB_8888, limited by PhoneCameraHelper.defaultMaxPicSize, and returns
	 * null on failure instead of throwing.
	 */
	public Bitmap decodeBitmapFile(String path) {
		Bitmap img = null;
		try {
			img = BitmapUtils.decodeFile(path, Bitmap.Config.ARGB_8888,
					PhoneCameraHelper.defaultMaxPicSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// retry once with a smaller maximum picture size
			if (PhoneCameraHelper.defaultMaxPicSize == MainActivity.SMALL_IMG) {
				// Already at the small size, so the decode gives up.
				img = null;
			} else {
				// The lowered limit is a shared static, so every later decode also uses the small
				// size. The recursion ends after one retry because another out-of-memory then
				// takes the branch above.
				PhoneCameraHelper.defaultMaxPicSize = MainActivity.SMALL_IMG;
				img = decodeBitmapFile(path);
			}
		}
		return img;
	}

	public void toModel() {
		// A curIndex of -1 is a new photo that has not been finalized through the wizard, which
		// adds it to the gallery and gives it a real index.
		if (!bitmapViewControl.hasImg() || curIndex == -1) {
			dialog.ToastShort(ctx, "Please select a photot first.");
			return;
		}

		// Everything is hidden first, then the bottom group is grown to two rows and the editing
		// views are shown.
		clearAllView();
		showMenu();
		for (int i = 0; i < modelButtonList.size(); i++) {
			modelButtonList.get(i).setVisibility(View.VISIBLE);
		}

		// This hides every tool panel, including the braces bar just shown by the loop above, so
		// the editing screen opens with no tool chosen.
		setSelected(-1);
		// Going from S_START to S_MODEL also unloads the gallery thumbnail bitmaps inside
		// changeState.
		changeState(S_MODEL);

		bitmapViewControl.setVisible(true);

	}

	public void toStart() {

		// The state is set first so lastState holds the screen being left. Points are saved only
		// when leaving a non-start screen, and saveModelInfo ignores built-in models and new
		// photos.
		changeState(S_START);

		if (lastState != S_START)
			saveModelInfo(curIndex);

		if (bitmapViewControl != null) {

			// setAdjust(-1) ends any wizard step before all editing views are closed.
			bitmapViewControl.setAdjust(-1);
			bitmapViewControl.closeAllView();

		}

		clearAllView();

		for (int i = 0; i < startButtonList.size(); i++) {
			startButtonList.get(i).setVisibility(View.VISIBLE);
		}

		btBar.setText("CHOOSE A PHOTO TO START MAKEOVER");
		hidenMenu();
	}

	public void toAdjust(int step) {
		// Views are swapped only when entering the wizard. Moving between steps keeps them, and
		// lastState keeps the screen the wizard was entered from, which backing out of step 1
		// returns to.
		if (curState != S_ADJUST) {

			changeState(S_ADJUST); // adjust
			clearAllView();

			for (int i = 0; i < adjustButtonList.size(); i++) {
				adjustButtonList.get(i).setVisibility(View.VISIBLE);
			}
		}

		bitmapViewControl.setAdjust(step);
		// A step of 0 or less leaves the wizard: back to the start screen if it was entered from
		// there (a newly chosen photo), otherwise back to editing.
		if (step <= 0) {
			if (lastState == S_START)
				toStart();
			else
				toModel();
		} else if (step > 4) {

			// Step 5 comes from Next on step 4 ("Finalize"). A new photo (curIndex below 0) is
			// first saved into the gallery so it gets an index and toModel will accept it.
			seekbarex.setVisibility(View.INVISIBLE);

			if (curIndex < 0)
				addGalleryImage();
			toModel();
		} else {
			adjustStep = step;
			// Rotate is hidden for every step and shown again only in step 1 for a new photo.
			btRotate.setVisibility(View.GONE);

			switch (adjustStep) {
			case 1:
				viewExample.setImageResource(R.drawable.example1);
				// With textview2 hidden in step 1 the text sits directly above the Next button;
				// steps 2 and 3 put it above the textview2 link instead.
				textview1
						.setText("Step 1:Adjust mouth points by dragging points. Use two fingers to pan or zoom.");
				((RelativeLayout.LayoutParams) textview1.getLayoutParams())
						.addRule(RelativeLayout.ABOVE, R.id.next);
				textview2.setVisibility(View.GONE);
				seekbarex.setVisibility(View.GONE);

				btNext.setText("Next");

				if (curIndex == -1) {
					btRotate.setVisibility(View.VISIBLE);
				}

				break;
			case 2:
				viewExample.setImageResource(R.drawable.example2);
				textview1.setText("Step 2:Touch the center of each UPPER tooth");
				((RelativeLayout.LayoutParams) textview1.getLayoutParams())
						.addRule(RelativeLayout.ABOVE, R.id.textview2);
				// textview2 is an underlined link in steps 2 and 3; clicking it calls
				// removeLastPts for the current step.
				textview2.setText("Delete Last Point");
				textview2.setVisibility(View.VISIBLE);
				

				seekbarex.setVisibility(View.GONE);

				btNext.setText("Next");

				break;
			case 3:
				viewExample.setImageResource(R.drawable.example3);
				textview1.setText("Step 3:Touch the center of each LOWER tooth");
				((RelativeLayout.LayoutParams) textview1.getLayoutParams())
						.addRule(RelativeLayout.ABOVE, R.id.textview2);
				textview2.setText("Delete Last Point");
				textview2.setVisibility(View.VISIBLE);

				seekbarex.setVisibility(View.GONE);

				btNext.setText("Next");
				break;
			case 4:
				viewExample.setImageResource(R.drawable.example4);
				textview1.setText("Step 4:Adjust slider until only the teeth shows");

				// In step 4 the text is placed above the slider, whose changes go to
				// teethMaskAdjust.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textview1.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, R.id.SeekBarEx);
				textview1.setLayoutParams(params);
				
				textview2.setVisibility(View.GONE);

				seekbarex.setVisibility(View.VISIBLE);

				btNext.setText("Finalize");
				break;
			default:
				seekbarex.setVisibility(View.GONE);
				toModel();
				break;
			}
		}
	}

	public boolean onBackButton() {
		// Returns true when the caller should handle the back key itself (start screen and any
		// state not listed) and false when it was handled here.
		boolean ret = false;

		switch (curState) {
		case S_START:
			ret = true;
			break;
		case S_MODEL:
			setSelected(-1);
			toStart();
			break;
		case S_SETBOUNDS:
			break;
		case S_ADJUST:
			// Moves one wizard step back; from step 1 this reaches toAdjust(0), which leaves the
			// wizard.
			toAdjust(adjustStep - 1);
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	}

	public void saveModelInfo(int index) {
		// Only saved user photos (index above 3) keep their points; built-in models (0 to 3) and a
		// new photo (-1) are skipped.
		if (index > 3) {
			bitmapViewControl.savePoints(index);
		}
	}

	public void onAppExit() {
		// Writes the points to file and removes the undo images; meant to run when the app exits.
		bitmapViewControl.savePtsToFile();
		UndoControl.clearAllUndo(); // remove images to be used for undo
	}

	public void onModel2Start() {

	}

	// =============================

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Gallery thumbnails have generated ids that the switch below cannot name, so they are
		// matched by type and mapped to their index through modelInfo.
		if (v instanceof ModelImageView) {

			ModelImageView mv = (ModelImageView) v;
			
			int index = getModelImageIndex(mv);
			
			toModel(index);
		} else {
			switch (id) {

			case R.id.button_close:
				toModel();
				break;
			case R.id.photo:
				callbackChoosePhoto.takePhoto();
				break;
			case R.id.album:
				callbackChoosePhoto.albumPhoto();
				break;
			case R.id.rotate:
				
				// Rotation works only in wizard steps before 4 and only for a photo that entered
				// the wizard from the start screen; for example a press during step 4 is ignored.
				if (adjustStep >= 0 && adjustStep < 4) {
					if (curModelImg != null && lastState == S_START) {
						try {
							// The rotated bitmap replaces curModelImg; on out-of-memory the old
							// picture is kept and the message is shown.
							curModelImg = PhoneCameraHelper.rotate(curModelImg, 90);
						} catch (java.lang.OutOfMemoryError e) {
							e.printStackTrace();
							DialogUtils.showOk(ctx, STR_OUT_OF_MEMORY);
							break;
						}

						System.gc();

						// Passing the same index makes the view show the rotated picture.
						bitmapViewControl.setMainImg(curModelImg, curIndex);
					}
				}

				break;
			case R.id.textview2:
				bitmapViewControl.removeLastPts(adjustStep);
				break;
			case R.id.back:
				toAdjust(adjustStep - 1);
				break;
			case R.id.next:
				toAdjust(adjustStep + 1);
				break;

			}
		}
	}

	// ==============================================================

	private void initDeviceInfo() {

		// screen size
		textSizeSmall = W / 8;
		// Text sizes are fixed fractions of the screen width; with W = 1080 they are 135, 180 and
		// 270.
		textSizeMedium = W / 6;
		textSizeLarge = W / 4;

		DeviceInfo.ppc();
		Log.d(TAG, "screen size: " + W + "," + H);
	}

	private void initSetView() {

		// Created first because the widget callbacks registered below forward to it.
		bitmapViewControl = new BitmapViewControl(activity);

		hidenMenu();

		int galleryH = (int) (1.25 * DeviceInfo.ppc());

		// Both bottom menus are one row (7% of H) tall; the tool panels start from 15% of H,
		// scaled per tool.
		initBottomMenu0(W, (int) (H * BOTTOM_MENU_SIZE));
		initBottomMenu2(W, (int) (H * BOTTOM_MENU_SIZE));
		int menuH = (int) (H * WIDGETS_SIZE);
		initBracesMenu(W, (int) (menuH * 0.7));
		initWhiteningMenu(W, (int) (menuH * 0.7));
		initVennersMenu(W, (int) (menuH * 0.8));
		initFillingMenu(W, menuH);
		initGumBleachingMenu(W, (int) (menuH * 0.7));
		initGumReshapingMenu(W, (int) (menuH * 0.7));

		menuBar = (Button) activity.findViewById(R.id.menu_bar);
		menuBarPad = (Button) activity.findViewById(R.id.menu_pad);

		btBar = (Button) activity.findViewById(R.id.button_title_bar);

		btBar.setOnClickListener(this);

		btClose = (Button) activity.findViewById(R.id.button_close);

		btClose.setOnClickListener(this);

		btPhoto = (ImgButton) activity.findViewById(R.id.photo);
		btPhoto.setImg(R.drawable.button_camera);
		btPhoto.setOnClickListener(this);

		btPhoto.setText(Html
				.fromHtml("<font color='white'><b>Take a photo</b></font>"));

		btAlbum = (ImgButton) activity.findViewById(R.id.album);
		btAlbum.setImg(R.drawable.button_album);
		btAlbum.setOnClickListener(this);
		btAlbum
				.setText(Html
						.fromHtml("<font color='white'><b> Choose an </b><br><b> album photo </b></font>"));

		btRotate = (Button) activity.findViewById(R.id.rotate);
		btRotate.setOnClickListener(this);
		btRotate.setHeight(W / 8);
		btRotate.setWidth(W / 8);

		int w = (int) (W * MENU_BAR_WIDTH_RATIO);
		// The height follows from the width to keep the side bar's 106:836 ratio. With W = 1080: w
		// = 129 and h = 129 * 836 / 106 = 1017.
		int h = w * 836 / 106;

		// If the bar would not fit above two bottom menu rows, the height is capped and the width
		// recomputed. With H = 1000 the cap is 860, giving w = 860 * 106 / 836 = 109.
		if (h > H - H * BOTTOM_MENU_SIZE * 2) {
			h = (int) (H - H * BOTTOM_MENU_SIZE * 2);
			w = h * 106 / 836;
		}

		ViewGroup.LayoutParams param = menuBar.getLayoutParams();

		param.width = w;
		param.height = h;

		menuBar.setLayoutParams(param);

		// The pad fills the space from below the side bar down to the bottom menu group, at the
		// same width.
		RelativeLayout.LayoutParams padParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		padParams.addRule(RelativeLayout.ABOVE, R.id.BottomMenuGroup0);
		padParams.addRule(RelativeLayout.BELOW, R.id.menu_bar);
		padParams.width = w;
		menuBarPad.setLayoutParams(padParams);

		btPhoto.setH((int) (h * MENU_BAR_CAMERA_RATIO));
		btAlbum.setH((int) (h * MENU_BAR_CAMERA_RATIO));
		// The gallery strip gets about 35% of the side bar height, and the camera and album
		// buttons about 31% each.
		initGallery(800, 461, (int) (h * MENU_BAR_MODEL_RATIO));

		viewExample = (ImageView) activity.findViewById(R.id.viewExample);
		param = viewExample.getLayoutParams();

		param.width = (int) (W * 0.35);
		// Example image keeps a 400:170 shape; with W = 1080 it is 378 by 160 px.
		param.height = param.width * 170 / 400;

		viewExample.setLayoutParams(param);
		creatorBG = activity.findViewById(R.id.GreyBackground);
		creatorBG2 = activity.findViewById(R.id.GreyBackground2);

		textview0 = (TextView) activity.findViewById(R.id.textview0);
		textview0.setTextSize(14);

		textview1 = (TextView) activity.findViewById(R.id.textview1);
		textview1.setTextSize(14);

		textview2 = (TextView) activity.findViewById(R.id.textview2);
		textview2.setTextSize(14);
		textview2.setOnClickListener(this);
		textview2.setPaintFlags(textview2.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		seekbarex = (SeekBarEx) activity.findViewById(R.id.SeekBarEx);
		// Only value changes matter; each one is passed to teethMaskAdjust as a float.
		seekbarex.setDelegate(new SeekBarEx.OnSeekBarExChangeListener() {
			public void onStopTrackingTouch(SeekBarEx seekBar) {
			}

			public void onStartTrackingTouch(SeekBarEx seekBar) {
			}

			public void onSeekChanged(SeekBarEx seekBar, double value,
					boolean updateUiOnly) {
				bitmapViewControl.teethMaskAdjust((float) value);
			}
		});

		btNext = (Button) activity.findViewById(R.id.next);

		param = btNext.getLayoutParams();
		// Next and Back are each a third of the screen width and an eleventh of its height.
		param.height = H / 11;
		param.width = W / 3;
		btNext.setLayoutParams(param);
		btNext.setOnClickListener(this);

		btBack = (Button) activity.findViewById(R.id.back);

		param = btBack.getLayoutParams();

		param.height = H / 11;
		param.width = W / 3;
		btBack.setLayoutParams(param);
		btBack.setOnClickListener(this);

	}

	private void initSetList() {
		// Filled after initSetView because the lists hold the views it finds.
		startButtonList.add(btMenu0);
		startButtonList.add(gallery);
		startButtonList.add(btAlbum);
		startButtonList.add(btPhoto);
		startButtonList.add(btBar);
		startButtonList.add(btClose);

		startButtonList.add(menuBar);
		startButtonList.add(menuBarPad);

		modelButtonList.add(btMenu0);
		modelButtonList.add(btMenu2);
		modelButtonList.add(barmenu_barces);

		adjustButtonList.add(creatorBG);
		adjustButtonList.add(creatorBG2);
		adjustButtonList.add(viewExample);
		adjustButtonList.add(textview0);
		adjustButtonList.add(textview1);
		adjustButtonList.add(textview2);

		adjustButtonList.add(btNext);
		adjustButtonList.add(btBack);

		adjustButtonList.add(seekbarex);
		adjustButtonList.add(btRotate);
	}

	// ==============================================================
	
	private void changeState(int state) {
		// The only place either state field is written.
		lastState = curState;
		curState = state;

		// release the gallery bitmaps when leaving the start screen for the model
		if (lastState == S_START && curState == S_MODEL) {
			ReloadableBitmapDrawable.unloadAll();
		}

	}

	private void initResizeView() {

	}

	private void initGallery(int modelw, int modelh, int galleryH) {

		galleryHeight = galleryH;

		gallery = (LinearLayout) activity.findViewById(R.id.gallery);
		gallery.setLayoutParams(new FrameLayout.LayoutParams(0, galleryH));

		AssetManager mngr = ctx.getAssets();
		// Built-in models are added first so their modelInfo indices equal the asset indices
		// toModel uses.
		for (int i = 0; i < models.length; i++) {

			ReloadableBitmapDrawable modeldrawable = new ReloadableBitmapDrawable(
					mngr, models[i]);

			ModelImageView modelImg = new ModelImageView(ctx, modeldrawable,
					true);

			modelImg.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, galleryH));

			modelImg.setOnClickListener(this);

			// Ids are generated at runtime, so they are recorded in models_id and modelInfo for
			// the reverse lookup.
			int id = GraphHelper.findUnusedId(activity);
			modelImg.setId(id);
			models_id[i] = id;

			// A null imagePath marks a built-in model; no delete listener is attached to these,
			// and deleteGalleryImgView skips them.
			modelInfo.add(new ModelInfo(null, id));

			gallery.addView(modelImg);
		}

		// load from the application files directory
		File myDir = ctx.getFilesDir();
		if (myDir.exists()) {

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".png");
				}
			};

			// Only .png files in the app files directory count as saved photos. They are appended
			// after the built-ins, so a file's index is 4 plus its sorted position.
			File[] files = myDir.listFiles(filter);

			// sort the files by name (timestamp file names)
			Arrays.sort(files);

			for (int i = 0; i < files.length; i++) {

				String filePath = files[i].getPath();

				File file = new File(filePath);
				
				ReloadableBitmapDrawable modeldrawable = new ReloadableBitmapDrawable(
						file);

				ModelImageView modelImg = new ModelImageView(ctx, modeldrawable, false);

				modelImg.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, galleryHeight));

				modelImg.setOnClickListener(this);

				// The index is looked up when the delete happens rather than fixed now, because
				// earlier deletions shift later indices.
				modelImg.mOnDelete = new ModelImageView.OnDeleteListener() {
					@Override
					public void onDelete(ModelImageView imageView) {
						int index = getModelImageIndex(imageView);
						deleteGalleryImage(index, imageView.getId());
					}
				};
				
				int id = GraphHelper.findUnusedId(activity);
				modelImg.setId(id);
				modelInfo.add(new ModelInfo(filePath, id));

				gallery.addView(modelImg);

			}
		}

		ReloadableBitmapDrawable.makeScrollReloadable(gallery, true);

	}

	private void initBottomMenu2(int w, int h) {
		btMenu2 = (BottomMenuView2) activity.findViewById(R.id.BottomMenu2);
		ViewGroup.LayoutParams param = btMenu2.getLayoutParams();
		param.height = h;
		param.width = w;
		btMenu2.setLayoutParams(param);

		Drawable buttonSelected = ctx.getResources().getDrawable(
				R.drawable.options_background_pressed);
		Drawable buttonNormal = ctx.getResources().getDrawable(
				R.drawable.options_background_noraml);

		// One selection state per tool item, read and set by setSelected.
		for (int i = 0; i < menu2drawable_list.length; i++) {
			menu2drawable_list[i] = new BarDrawable2(buttonNormal,
					buttonSelected);
		}

		// Item text is one fiftieth of the screen width in pixels, converted to sp; W = 1000 gives
		// 20 px.
		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 50.0f);

		btMenu2.addItem(R.drawable.button2_bracesplain, null, Menu_Name[0], buttonTextSize,
				2, MenuType.MENU_BRACES);

		btMenu2.addItem(R.drawable.button2_whiteningplain, null, Menu_Name[1],
				buttonTextSize, 1, MenuType.MENU_WHITENING);

		btMenu2.addItem(R.drawable.button2_veneersplain, null, Menu_Name[2],
				buttonTextSize, 2, MenuType.MENU_VENEERS);

		btMenu2.addItem(R.drawable.button2_fillingplain, null, Menu_Name[3],
				buttonTextSize, 2, MenuType.MENU_FILLING);

		btMenu2.addItem(R.drawable.button2_gumbleachingplain, null,
				Menu_Name[4], buttonTextSize, 2, MenuType.MENU_BLEACHING);

		btMenu2.addItem(R.drawable.button2_gumreshapingplain, null,
				Menu_Name[5], buttonTextSize, 2, MenuType.MENU_RESHAPING);

		// Maps each tool to its menu2subView slot. Pressing the tool that is already open closes
		// it through the toggle in setSelected.
		btMenu2.delegate = new BarMenu.BarMenuClicked() {
			public void barPressed(BarMenu bar, BarButton hitButton,
					Object context) {
				MenuType vid = (MenuType) context;
				switch (vid) {
				case MENU_BRACES:
					setSelected(0);
					break;
				case MENU_VENEERS:
					setSelected(2);
					break;
				case MENU_WHITENING:
					setSelected(1);
					break;
				case MENU_FILLING:
					setSelected(3);
					break;
				case MENU_BLEACHING:
					setSelected(4);
					break;
				case MENU_RESHAPING:
					setSelected(5);
					break;
				default:
					break;
				}
			}
		};
		btMenu2.rowReady();

	}

	private void initBottomMenu0(int w, int h) {
		btMenu0 = (BottomMenuView2) activity.findViewById(R.id.BottomMenu0);
		ViewGroup.LayoutParams param = btMenu0.getLayoutParams();
		param.height = h;
		param.width = w;
		btMenu0.setLayoutParams(param);

		Drawable buttonSelected = ctx.getResources().getDrawable(
				R.drawable.options_background_pressed);
		Drawable buttonNormal = ctx.getResources().getDrawable(
				R.drawable.options_background_noraml);

		for (int i = 0; i < menu0drawable_list.length; i++) {
			menu0drawable_list[i] = null;
		}

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 50.0f);

		btMenu0.addItem(R.drawable.bottom_new_photo, menu0drawable_list[0],
				Menu_Name0[0], buttonTextSize, 3, MenuType.MENU_NEW_PHOTO);

		btMenu0.addItem(R.drawable.bottom_adjust, menu0drawable_list[1],
				Menu_Name0[1], buttonTextSize, 2, MenuType.MENU_ADJUST);

		btMenu0.addItem(R.drawable.bottom_save, menu0drawable_list[2],
				Menu_Name0[2], buttonTextSize, 3, MenuType.MENU_SAVE);

		btMenu0.addItem(R.drawable.bottom_share, menu0drawable_list[3],
				Menu_Name0[3], buttonTextSize, 2, MenuType.MENU_SHARE);

		btMenu0.addItem(R.drawable.bottom_compare, menu0drawable_list[4],
				Menu_Name0[4], buttonTextSize, 3, MenuType.MENU_COMPARE);

		btMenu0.addItem(R.drawable.bottom_undo, menu0drawable_list[5],
				Menu_Name0[5], buttonTextSize, 3, MenuType.MENU_UNDO);

		btMenu0.delegate = new BarMenu.BarMenuClicked() {
			public void barPressed(BarMenu bar, BarButton hitButton,
					Object context) {
				MenuType vid = (MenuType) context;
				// On the start screen every main menu button just tries to enter editing, and
				// toModel shows a toast if no picture is ready.
				if (curState == S_START) {
					toModel();
				} else {
					switch (vid) {
					case MENU_NEW_PHOTO:
						setSelected(-1);
						toStart();
						break;
					case MENU_ADJUST:
						// Tool panels are closed before the wizard starts. Entering from S_MODEL
						// leaves lastState at S_MODEL, so backing out returns to editing.
						setSelected(-1);
						toAdjust(1);
						break;
					case MENU_SAVE:
						bitmapViewControl.saveImage();
						break;
					case MENU_SHARE:
						bitmapViewControl.shareImage();
						break;
					case MENU_COMPARE:
						bitmapViewControl.compare();
						break;
					case MENU_UNDO:
						// Undo goes through the static UndoControl and does not depend on the
						// current screen.
						UndoControl.undo();
						break;

					default:
						break;
					}
				}
			}
		};
		btMenu0.rowReady();
	}

	private void initBottomMenu(int w, int h) {
	}

	private void initBracesMenu(int w, int h) {

		barmenu_barces = (WidgetsBarces) activity
				.findViewById(R.id.BarMenuBarces);
		menu2subView[0] = barmenu_barces;

		barmenu_barces.setVisibility(View.GONE);

		// The color item uses this drawable itself so colorChanged can tint the icon shown on the
		// bar.
		braceColorDrawable = ctx.getResources().getDrawable(
				R.drawable.buttonbraces_color);

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 40.0f);

		barmenu_barces.addItem(R.drawable.buttonbraces_metal, null, Menu_Name[6],
				buttonTextSize, 2, MenuType.MENU_METAL1);

		barmenu_barces.addItem(R.drawable.buttonbraces_ceramic, null, Menu_Name[7],
				buttonTextSize, 2, MenuType.MENU_METAL2);

		barmenu_barces.addItem(R.drawable.buttonbraces_clear, null, Menu_Name[8],
				buttonTextSize, 2, MenuType.MENU_CLEAR);

		// ==============

		barmenu_barces.addItem(braceColorDrawable, null, Menu_Name[9],
				buttonTextSize, 2, MenuType.MENU_COLOR);

		barmenu_barces
				.setCallbackListener(new WidgetsBarces.CallbackListener() {

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							// Braces editing is toggled only on a change between hidden and
							// visible; a change from GONE to INVISIBLE or back does nothing.
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.bracesAvtive(true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE) {
								bitmapViewControl.bracesAvtive(false);
							}
						}

					}

					public void colorChanged(String colorKey, int color) {

						// Color applies only to brace type 0 (METAL1). The stored color has its
						// alpha divided by 4, so 255 becomes 63 with RGB unchanged, while the icon
						// is tinted with the full color using MULTIPLY.
						if (curBraceType == 0) {
							barmenu_barces.color = Color.argb(
									Color.alpha(color) / 4, Color.red(color),
									Color.green(color), Color.blue(color));
							bitmapViewControl
									.changeBraceColor(barmenu_barces.color);

							if (braceColorDrawable != null) {
								braceColorDrawable.clearColorFilter();
								braceColorDrawable.setColorFilter(color,
										PorterDuff.Mode.MULTIPLY);
								braceColorDrawable.invalidateSelf();
							}

						}
					}

				});

		final DialogInterface.OnClickListener braces_onlick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which is the position in bracesOption. 0 to 3 (Upper, Lower, Full, None) are
				// passed with the current brace type and color; 4 (Cancel) matches no case, so
				// nothing happens.
				switch (which) {
				case 0:
					bitmapViewControl.showBraces(curBraceType, 0,
							barmenu_barces.color);
					break;
				case 1:
					bitmapViewControl.showBraces(curBraceType, 1,
							barmenu_barces.color);
					break;
				case 2:
					bitmapViewControl.showBraces(curBraceType, 2,
							barmenu_barces.color);
					break;
				case 3:
					bitmapViewControl.showBraces(curBraceType, 3,
							barmenu_barces.color);
					break;
				}

			}
		};

		barmenu_barces.delegate = new BarMenu.BarMenuClicked() {
			public void barPressed(BarMenu bar, BarButton hitButton,
					Object context) {

				MenuType mid = (MenuType) context;

				// The color item leaves the brace type unchanged and opens the color dialog only
				// while METAL1 is the current type.
				if (mid == MenuType.MENU_COLOR) {
					if (curBraceType == 0) {
						barmenu_barces.showColorDialog();
					} else {
						dialog.ToastShort(ctx, "Only Metal1 Can Set Color.");
					}
				} else {
					// Type 0 is METAL1, 1 METAL2 and 2 CLEAR. It is set before the dialog opens so
					// the dialog's handler reads the new type.
					if (mid == MenuType.MENU_METAL1)
						curBraceType = 0;
					else if (mid == MenuType.MENU_METAL2)
						curBraceType = 1;
					else if (mid == MenuType.MENU_CLEAR)
						curBraceType = 2;

					GenrealDialog.listAlert(activity, "Select an option",
							bracesOption, braces_onlick);
				}
			}
		};
		barmenu_barces.setTitle("  Braces can be adjusted by dragging with one finger.",
				buttonTextSize * 1.2f, Color.WHITE);
		barmenu_barces.rowReady();

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) barmenu_barces
				.getLayoutParams();
		// Only the height is overridden; the width stays as the layout defines it.
		param.height = h;

		barmenu_barces.setLayoutParams(param);

	}

	private void initWhiteningMenu(int w, int h) {

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 40.0f);

		widgets_whitening = (WidgetsWhitening) activity
				.findViewById(R.id.WidgetsWhitening);

		menu2subView[1] = widgets_whitening;

		widgets_whitening.setVisibility(View.GONE);

		widgets_whitening.init(w, h, "ADJUST TO WHITEN", buttonTextSize,
				Color.WHITE, Color.argb(0XFF, 0XE7, 0XB4, 0X78), Color.WHITE);
		widgets_whitening
				.setCallbackListener(new WidgetsWhitening.CallbackListenerWidgets() {

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.whiteningActive(true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE)
								bitmapViewControl.whiteningActive(false);
						}
					}

					@Override
					public void onProcessBarChange(float val) {
						bitmapViewControl.whitening(val);
					}

					@Override
					public void onCheckedChangeListener(boolean isChecked) {

						// The check box switches whitening on or off apart from the strength set
						// by the bar.
						bitmapViewControl.whiteningOn(isChecked);
					}
				});
	}

	private void initVennersMenu(int w, int h) {

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 40.0f);

		widgets_veneers = (WidgetsVenners) activity
				.findViewById(R.id.WidgetsVenners);

		menu2subView[2] = widgets_veneers;

		widgets_veneers.setVisibility(View.GONE);

		// Text sizes are set before init, which builds the panel.
		widgets_veneers.textsize0 = buttonTextSize;
		widgets_veneers.textsize1 = buttonTextSize;
		widgets_veneers.textsize2 = buttonTextSize;

		widgets_veneers.init(w, h, Color.argb(0XFF, 0XF3, 0XCE, 0XAF),
				Color.WHITE);
		widgets_veneers
				.setCallbackListener(new WidgetsVenners.CallbackListenerWidgets() {

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.itemActive(true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE)
								bitmapViewControl.itemActive(false);
						}

					}

					@Override
					public void onProcessBarChange(int color) {
						bitmapViewControl.itemChangeColor(color);
					}

					public void onItemClick(int resourceID) {
						bitmapViewControl.itemAdd(resourceID);
					}
				});
	}

	private void initFillingMenu(int w, int h) {

		float buttonTextSize0 = GraphHelper.PX2SP(ctx, W / 40.0f);
		float buttonTextSize1 = GraphHelper.PX2SP(ctx, W / 35.0f);

		widgets_filling = (WidgetsFilling) activity
				.findViewById(R.id.WidgetsFilling);

		menu2subView[3] = widgets_filling;

		widgets_filling.setVisibility(View.GONE);

		widgets_filling.textsize0 = buttonTextSize0;
		widgets_filling.textsize1 = buttonTextSize1;
		widgets_filling.textsize2 = buttonTextSize1;
		widgets_filling.textsize3 = buttonTextSize1;
		widgets_filling.textsize4 = buttonTextSize1;

		widgets_filling.init(w, h);
		widgets_filling
				.setCallbackListener(new WidgetsFilling.CallbackListenerWidgets() {

					@Override
					public void onBrushCange(float size, boolean drill) {
						// The callback's arguments are not used; brush size and drill mode are
						// read back from the widget.
						bitmapViewControl.freeDraw(widgets_filling
								.getBrushSize(), widgets_filling.isDrill(),
								true);
					}

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							// Shown: free drawing starts with the current brush. Hidden:
							// freeDraw(0, false, false) stops it.
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.freeDraw(widgets_filling
										.getBrushSize(),
										widgets_filling.isDrill(), true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE)
								bitmapViewControl.freeDraw(0, false, false);
						}
					}

					public void onClearClick() {
						bitmapViewControl.freeDrawClear();
					}
				});
	}

	private void initGumBleachingMenu(int w, int h) {

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 40.0f);

		widgets_bleaching = (WidgetsGumBleaching) activity
				.findViewById(R.id.WidgetsGumBleaching);

		menu2subView[4] = widgets_bleaching;

		widgets_bleaching.setVisibility(View.GONE);

		widgets_bleaching.init(w, h, "ADJUST TO WHITEN", buttonTextSize,
				Color.WHITE, Color.argb(0XFF, 0XFF, 0XCC, 0XDC), Color.WHITE);
		widgets_bleaching
				.setCallbackListener(new WidgetsGumBleaching.CallbackListenerWidgets() {

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.gumBleachActive(true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE)
								bitmapViewControl.gumBleachActive(false);
						}
					}

					@Override
					public void onProcessBarChange(float val) {
						bitmapViewControl.gumBleach(val);
					}
				});
	}

	private void initGumReshapingMenu(int w, int h) {

		float buttonTextSize = GraphHelper.PX2SP(ctx, W / 40.0f);

		widgets_reshaping = (WidgetsGumReshaping) activity
				.findViewById(R.id.WidgetsGumReshaping);

		menu2subView[5] = widgets_reshaping;

		widgets_reshaping.setVisibility(View.GONE);

		widgets_reshaping.init(w, h, "DRAG VERTICALLY UP OR DOWN ON GUMS TO ADJUST",
				buttonTextSize, Color.WHITE);
		widgets_reshaping
				.setCallbackListener(new WidgetsGumReshaping.CallbackListenerWidgets() {

					@Override
					public void onVisibilityChange(int visibilityFrom,
							int visibilityTo) {

						{
							if ((visibilityFrom == View.GONE
									|| visibilityFrom == View.INVISIBLE)
									&& visibilityTo == View.VISIBLE)
								bitmapViewControl.gumReshapingActive(true);
							else if ((visibilityTo == View.GONE || visibilityTo == View.INVISIBLE)
									&& visibilityFrom == View.VISIBLE)
								bitmapViewControl.gumReshapingActive(false);
						}
					}

					@Override
					public void onProcessBarChange(float val) {
						// The bar value is shifted so its midpoint means no change: 0.5 gives 0,
						// and lower values give negative changes.
						bitmapViewControl.gumReshapingChange(val - 0.5f);
					}

					public void onResetClick() {
						bitmapViewControl.gumReshapingReset();
						// The seek bar is reset as well so the slider matches the reset gums.
						widgets_reshaping.resetSeekBar();

					}
				});

	}

	// by returning true, the delete succeeded
	public boolean deleteGalleryImage(int index, int id) {

		// -1 is a new photo with no gallery entry, so there is nothing to remove and success is
		// reported.
		if (index == -1) {
			gallery.invalidate();

			System.gc();
			return true;
		} else {
			ModelImageView mv = (ModelImageView) activity.findViewById(id);
			// Only a thumbnail flagged isDead is removed; otherwise nothing changes and false is
			// returned.
			if (mv.isDead) {

				gallery.removeView(mv);
				bitmapViewControl.removePoints(index);

				// The saved file is deleted along with its entry. Removing the entry shifts later
				// modelInfo entries down by one, matching the view removal above so indices stay
				// aligned with gallery children.
				File file = new File(modelInfo.get(index).imagePath);
				if (file.exists()) {
					file.delete();
				}

				modelInfo.remove(index);

				gallery.invalidate();

				// If the shown photo was removed, it is treated as a new, unsaved photo; a photo after
				// it moves down by one.
				if (curIndex == index)
					curIndex = -1;
				else if (curIndex > index)
					curIndex--;
				return true;
			} else {
				return false;
			}
		}
	}
	
	int getModelImageIndex(int id) {
		
		// Linear search by view id. An unknown id throws, so callers must pass a view registered
		// in modelInfo.
		int index = -1;
		
		for (int i = 0; i < modelInfo.size(); i++) {
			if (modelInfo.get(i).viewID == id) {
				index = i;
				break;
			}
		}
		
		if (index == -1) {
			throw new IndexOutOfBoundsException("Could not find " + id + " model");
		}

		return index;
	}
	
	int getModelImageIndex(ModelImageView mv) {
		return getModelImageIndex(mv.getId());
	}

	private void deleteGalleryImgView(ModelImageView v) {

		int id = v.getId();
		for (int i = 0; i < modelInfo.size(); i++) {
			// Only entries with a file path (saved photos) are tried, and the loop stops after the
			// first successful delete.
			if (modelInfo.get(i).viewID == id
					&& modelInfo.get(i).imagePath != null) {

				if (deleteGalleryImage(i, id)) {
					Log.d(TAG, "remove model:" + id);
					break;
				}
			}
		}

	}

	public void addGalleryImage() {
		// the new image gets an index after the built-in models
		curIndex = gallery.getChildCount();
		// Points are saved under the new index before the thumbnail exists. With the built-ins
		// always present the index is at least 4, so saveModelInfo does save. Example: 4 built-ins
		// and 2 saved photos give curIndex 6, the modelInfo index the new entry gets below.
		saveModelInfo(curIndex);

		// With no picture loaded, curIndex is still updated but no file or gallery entry is added.
		if (curModelImg != null) {
			long n = System.currentTimeMillis();
			// Named as the current milliseconds plus ".png" in the files directory, so initGallery
			// finds it on the next start.
			String filePath = saveImage(curModelImg, false, n + ".png");

			File file = new File(filePath);

			ReloadableBitmapDrawable modeldrawable = new ReloadableBitmapDrawable(
					file);

			ModelImageView modelImg = new ModelImageView(ctx, modeldrawable, false);

			modelImg.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, galleryHeight));

			modelImg.setOnClickListener(this);

			modelImg.mOnDelete = new ModelImageView.OnDeleteListener() {
				@Override
				public void onDelete(ModelImageView imageView) {
					int index = getModelImageIndex(imageView);
					deleteGalleryImage(index, imageView.getId());
				}
			};
			
			int id = GraphHelper.findUnusedId(activity);
			modelImg.setId(id);

			modelInfo.add(new ModelInfo(filePath, id));

			gallery.addView(modelImg);
		}
	}

	private void clearAllView() {
		// The three loops hide every view used by any screen before one screen shows its own list.
		for (int j = 0; j < startButtonList.size(); j++) {
			startButtonList.get(j).setVisibility(View.GONE);
		}
		for (int j = 0; j < modelButtonList.size(); j++) {
			modelButtonList.get(j).setVisibility(View.GONE);
		}

		for (int j = 0; j < adjustButtonList.size(); j++) {
			adjustButtonList.get(j).setVisibility(View.GONE);
		}

		// Null-guarded so it can run before initSetView creates the bitmap control.
		if (bitmapViewControl != null)
			bitmapViewControl.closeAllView();

	}

	/**
	 * Writes the bitmap as PNG and returns the absolute path. When isUserData is true it writes
	 * under "selverel" on external storage; otherwise it writes to the app files directory. The
	 * path is returned even if writing failed, because errors are only printed.
	 */
	private String saveImage(Bitmap bitmap, boolean isUserData,String fileName) {

		File savefile = null;

		// User data goes to a "selverel" folder on external storage; otherwise the app files
		// directory, which initGallery reads, is used.
		if (isUserData == true) {

			String extStorageDirectory = Environment
					.getExternalStorageDirectory().toString();

			extStorageDirectory += "/selverel";

			savefile = new File(extStorageDirectory);

		} else {
			savefile = ctx.getFilesDir();
		}

		if (!savefile.exists()) {
			// Creates the folder on first use.
			savefile.mkdirs();
		}
		
		File file = null; 
		
		
		if(fileName == null){
			// Milliseconds cut to an int give the first name to try; while a file of that name
			// exists n is raised by one, so if Image_N.png exists, Image_N+1.png is tried next.
			int n = (int) System.currentTimeMillis();
			String fname = "Image_" + n + ".png";
			file = new File(savefile, fname);
			while (file.exists()) {
				n++;
				fname = "Image_" + n + ".png";
				file = new File(savefile, fname);
			}
		}else{
			// An explicit name overwrites any file already there with that name.
			file = new File(savefile,fileName);
		}

		// The stream is closed by try-with-resources even when compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	private void setSelected(int which) {
		// -1 closes every panel. Values up to 6 pass the length check; 6 matches no slot, so it
		// also closes every panel.
		if (which < -1 || menu2drawable_list == null)
			return;
		
		if (menu2drawable_list.length < which)
			return;

		for (int i = 0; i < menu2drawable_list.length; i++) {

			if (menu2drawable_list[i] == null)
				continue;

			// Acts as a toggle. If the chosen tool is already selected it falls to the else branch
			// and closes; for example, pressing braces while the braces panel is open closes it.
			if (i == which && !menu2drawable_list[i].bSelected ) {
				if (menu2subView[i] != null) {
					menu2drawable_list[i].setSelected(true);
				}

				menu2subView[i].setVisibility(View.VISIBLE);
			} else {

				if (menu2subView[i] != null)
					menu2subView[i].setVisibility(View.GONE);

				// Every panel except the one chosen is hidden, so at most one tool panel is
				// visible.
				menu2drawable_list[i].setSelected(false);
			}
		}

	}

	public void hidenMenu() {
		RelativeLayout group0 = (RelativeLayout) activity
				.findViewById(R.id.BottomMenuGroup0);
		ViewGroup.LayoutParams paramgroup0 = group0.getLayoutParams();
		// Single-row height, used on the start screen where only the main menu shows.
		paramgroup0.height = (int) (H * BOTTOM_MENU_SIZE);
		paramgroup0.width = W;
		group0.setLayoutParams(paramgroup0);

	}

	public void showMenu() {
		RelativeLayout group0 = (RelativeLayout) activity
				.findViewById(R.id.BottomMenuGroup0);
		ViewGroup.LayoutParams paramgroup0 = group0.getLayoutParams();
		// Double height so the main menu and the tool menu both fit on the editing screen.
		paramgroup0.height = (int) (H * BOTTOM_MENU_SIZE * 2);
		paramgroup0.width = W;
		group0.setLayoutParams(paramgroup0);

	}

	
	public void onOutOfMem() {
		DialogUtils.showOk(ctx, STR_OUT_OF_MEMORY);
		// curIndex is set to -1 before toStart so its saveModelInfo call saves no points for the
		// failed picture.
		curIndex = -1;
		clearAll();
		toStart();
	}
	
	public void clearAll() {
		// The check keeps an already recycled bitmap from being recycled again.
		if(curModelImg!=null && !curModelImg.isRecycled()){
			curModelImg.recycle();
		}
		
		bitmapViewControl.clearAll();
	}
	
	
	
	private void alertShare() {
		
	}


	// init and assign values
	
	
	public ViewControl(MainActivity mainActivity, int screen_W,
			int screen_H) {

		this.activity = mainActivity;

		// The activity also serves as the context for resources, assets and dialogs.
		this.ctx = activity;
		this.W = screen_W;
		this.H = screen_H;
		
		dialog=new GenrealDialog();

		// curState is already S_START, so both state fields become S_START and no gallery unload
		// happens.
		changeState(S_START); // init state
		initDeviceInfo();

		// W, H and dialog are set first because the init methods size views from W and H.
		// initSetView must run before initSetList, which stores the views it finds.
		initSetView();

		initSetList();
		initResizeView();

	}
	
	private static final String TAG = "ViewControl";
}
