/*
 * Main screen. It sizes photo decoding to the device memory class, fixes portrait dimensions, and
 * sets the layout and ad banner. It then builds ViewControl and routes its take-photo and album
 * requests to the camera helper or a gallery chooser. Results come back through onActivityResult,
 * where the decoded bitmap goes to ViewControl.setMainImage, followed by toAdjust(1). Back presses
 * and shutdown are delegated to ViewControl, and gallery decoding retries once at the smaller size
 * after an out-of-memory error.
 */
package com.selverel.virtualdentistshare;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.utils.AdmobUtils;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.Flurry;
import com.selverel.utils.GalleryUtils;
import com.selverel.virtualdentist.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MainActivity extends Flurry.Activity{
	
	private static final String TAG = "MainActivity";

	
	private static final int SELECT_PICTURE = 1;	
	
	public ViewControl viewcontrol;
	
	/**
	 * Memory class in MB, read in onCreate.
	 */
	public static int maxMemory; //in MB
	public static final int MEMORY_LIMIT = 50;
	
	public int MAX_MEMORY_LEVEL = 2;
	/**
	 * Raised by outOfMemory and capped at MAX_MEMORY_LEVEL.
	 */
	public int lowMemoryLevel = 0;

	
	/**
	 * Portrait screen size from setOrientation, passed to ViewControl.
	 */
	int W;
	int H;
	public static final int SMALL_IMG = 700;
	public static final int LARGE_IMG = 1200;
	public static final int SECONDARY_MAX_PIC_SIZE = 700;
	
	public int gaW;
	public int gaH;
	
	
	public int btColor = Color.argb(255, 51, 51, 51);
	public static final String modelDirName = "/saved_img/model";
	public static final String saveFileName = "modeldata.txt";
	
	
	private PhoneCameraHelper phoneCamHelper = new PhoneCameraHelper();

	private GalleryUtils galleryUtils = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		JNIHelper.init(this);

		lowMemoryLevel = 0;
		ActivityManager am= (ActivityManager)getSystemService(ACTIVITY_SERVICE);		
		maxMemory = am.getMemoryClass(); //in MB
		Log.d(TAG,"memoryClass:"+java.lang.Integer.toString(maxMemory));
		// Over 50 MB picks 1200 as the decode limit, otherwise 700. The value is static on
		// PhoneCameraHelper and is also used by gallery decoding.
		if(maxMemory>MEMORY_LIMIT){
			PhoneCameraHelper.defaultMaxPicSize = LARGE_IMG;
		}
		else{
			PhoneCameraHelper.defaultMaxPicSize = SMALL_IMG;
		}
		
		
		// Must run before onCreateContinued, which hands W and H to ViewControl.
		setOrientation();
		
		setContentView(R.layout.activity_main);
		
	    // Setup Ads
        AdmobUtils.setupAd(this, R.id.LinearLayout2, "main_activity");
		onCreateContinued();	
	}
	public void onCreateContinued() 
	{
		viewcontrol = new ViewControl(this, W, H);

		viewcontrol.callbackChoosePhoto = new ViewControl.onChoosePhoto(){

			@Override
			public void takePhoto() {
				MainActivity.this.onTakePhoto();
			}

			@Override
			public void albumPhoto() {
				MainActivity.this.onGalleryPhoto();
			}
			
		};	
		viewcontrol.toStart();


				
			
			
			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onresume");
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	boolean fastClose = false;
	@Override
	public void onDestroy() {
		Log.d(TAG,"quit");		
		// With fastClose set, ViewControl's onAppExit is skipped.
		if(fastClose) {
			
			super.onDestroy();
		}
		else {
			viewcontrol.onAppExit();
			super.onDestroy();
		}

	}

	public void cleanAllMemory()
	{
		
	}

	public void modleUndo(){
		
	}
	@Override
	public void onBackPressed()  {
		// Default back handling runs only when ViewControl.onBackButton returns true.
		if(viewcontrol.onBackButton())
			super.onBackPressed();
	}
	
	private void onTakePhoto() {
		phoneCamHelper.takePhoto(this);
	}
	
	private void onGalleryPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera helper gets first claim on every result. The gallery branch handles only
		// SELECT_PICTURE with RESULT_OK, and a null camera bitmap is ignored.
		if (phoneCamHelper.onActivityResult(this, requestCode, resultCode)) {
			Bitmap cameraImg = phoneCamHelper.getBitmap();
			if(cameraImg != null) {
				viewcontrol.setMainImage(cameraImg, -1);
				viewcontrol.toAdjust(1);
			}
		} else if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
			// The listener receives a file name from GalleryUtils. Decoding is capped at the
			// current defaultMaxPicSize.
			galleryUtils = new GalleryUtils(this, data, new GalleryUtils.OnFileObtainedListener() {
				@Override
				public void OnFileObtained(final String fileName) {
					try {
						
						Bitmap galleryImg = BitmapUtils.decodeFile(fileName, Bitmap.Config.ARGB_8888, PhoneCameraHelper.defaultMaxPicSize);
						if (galleryImg != null) {
							viewcontrol.setMainImage(galleryImg, -1);
							viewcontrol.toAdjust(1);
						
						}
					}  catch (OutOfMemoryError e) {
						// retry with a smaller size
						if(PhoneCameraHelper.defaultMaxPicSize == SMALL_IMG){
							DialogUtils.showOk(MainActivity.this, STR_OUT_OF_MEMORY);
						}
						else{
							// Lowering the limit before recursing bounds the retry to one. At
							// 1200, an out-of-memory error drops the limit to 700 and decodes
							// again; a second error at 700 shows the dialog. The lowered limit
							// stays for later photos.
							PhoneCameraHelper.defaultMaxPicSize = SMALL_IMG;
							OnFileObtained(fileName);	
						}
						
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
						DialogUtils.makeToast("error getting file");
					} catch (IOException e) {
						e.printStackTrace();
						DialogUtils.makeToast("error getting file");
					}
				}				
			});
			galleryUtils.start();
		}
		
		// The superclass sees every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/***************** User Message ********************/
	private static final String STR_OUT_OF_MEMORY = "Out of Memory, Please Choose a Smaller Size Image.";

	
	
	
	
	
	//call every time an out of memory message happens
	public void outOfMemory()
	{
		// The level climbs by one per call and then stays at MAX_MEMORY_LEVEL: calls 1, 2 and 3
		// give 1, 2 and 2.
		lowMemoryLevel++;
		if(lowMemoryLevel > MAX_MEMORY_LEVEL)
			lowMemoryLevel = MAX_MEMORY_LEVEL;
		
		
		this.freeMemory();
	}
	
	public void freeMemory()
	{
	
	}
	
	public void setOrientation(){
		
		W = DeviceInfo.getScreenWidth();
		H = DeviceInfo.getScreenHeight();
		// W always ends as the shorter side and H as the longer, so 1920x1080 becomes W 1080, H
		// 1920.
		if(W > H){
			W = H;
			H = DeviceInfo.getScreenWidth();
		}
	}
}
