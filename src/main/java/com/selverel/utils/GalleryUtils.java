/*
 * Turns an image Intent result, a gallery pick or a share, into a local file path and hands it to
 * an OnFileObtainedListener. start runs fromGallery, which pulls the Uri, tries the path the media
 * store or Uri gives, and otherwise copies the content into the cache on a worker thread behind a
 * cancelable loading dialog. Download results come back through downloadBitmap's listener and are
 * posted to the Handler, so listeners run on the thread that built this object. A failure calls
 * the optional OnFailedListener, then the file listener with null.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.selverel.libs.RequestCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GalleryUtils {
	
	/**
	 * Assigned once at class load from RequestCodes; startGalleryIntent passes it as the request
	 * code.
	 */
	public static int REQUEST_GALLERY = RequestCodes.nextCode();
	
	Handler handler;
	Activity activity;
	ProgressDialog progressDialog;
	public boolean showToast = true;
	Intent intent;
	
	public interface OnFileObtainedListener
	{
		public void OnFileObtained(String path);
	}
	public interface OnFailedListener
	{
		public void onFailed(GalleryUtils utils);
	}
	
	OnFileObtainedListener	mFileObtained;
	OnFailedListener 		mOnFailed;
	
	public GalleryUtils(Activity act, Intent intent, OnFileObtainedListener listener)
	{
		// The Handler binds to this thread's Looper, so construction must happen on a thread that
		// has one.
		handler = new Handler();
		activity = act;
		mFileObtained = listener;
		this.intent = intent;
	}
	
	public static void startGalleryIntent(Activity act) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		act.startActivityForResult(Intent.createChooser(intent, 
				act.getString(R.string.select_picture)), REQUEST_GALLERY);
	}
	
	public void start()
	{
		fromGallery(intent);
	}
	
	void showLoading(final Runnable onCancel)
	{
		// One dialog at a time: calling this again before dismissLoading throws. The dialog is
		// cancelable only when onCancel is given.
		if (progressDialog != null)
			throw new RuntimeException("progress dialog should be null");
		final Context context = AppKeys.getContext();
		progressDialog = ProgressDialog.show(activity, "", context.getString(R.string.loading), true, onCancel != null, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancel.run();
			}
		});
	}
	
	void dismissLoading() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}
	
	void pickedFile(String file) {
		dismissLoading();
		mFileObtained.OnFileObtained(file);
	}
	
	void pickedFileThreaded(final String file) {
		// Download callbacks arrive on the worker thread; posting moves the dismissal and the
		// listener call onto the handler's thread.
		handler.post(new Runnable(){public void run(){
			pickedFile(file);
		}});
	}
	
	
	public void setOnFailedListener(OnFailedListener l) {
		mOnFailed = l;
	}
	
	public void onFailed() {
		if (mOnFailed != null)
			mOnFailed.onFailed(this);
		if (mFileObtained != null)
			mFileObtained.OnFileObtained(null);
	}
	
	public static Uri alternativePicasaUri(Uri selectedImage) {
		if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
			return Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		else
			return Uri.parse(selectedImage.toString().replace("com.google.android.gallery3d", "com.android.gallery3d"));
	}
	
	public static Uri getMainUri(Intent intent) {
		Uri selectedImage = null;
		if (intent == null)
			return selectedImage; // just to make sure
		// for known sources
		selectedImage = intent.getData();
		if (selectedImage == null) {
			// The way people behave on android when sharing images, there's no one right way to get them. :P
			// these shouldn't take too long since they're only run when selectedImage is null
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// EXTRA_STREAM holds one Uri or a list of them; only the first list item is used,
				// and a non-Uri item is caught and leaves null.
				Object stream = extras.get(Intent.EXTRA_STREAM);
				try {
					if (stream instanceof Uri)
						selectedImage = (Uri)stream;
					else if (stream instanceof List<?>)
						selectedImage = (Uri)((List<?>)stream).get(0);
				} catch (ClassCastException e) {
				}
			}
		}
		return selectedImage;
	}
	
	void fromGallery(Intent intent) {
		Context context = AppKeys.getContext();
		
		Uri selectedImage = getMainUri(intent);
		String selectedImagePath;
		
		// No Uri means nothing to load: optional toast, then both failure callbacks.
		if (selectedImage == null) {
			if (showToast)
			    DialogUtils.makeToast("error getting file");
			onFailed();
		} else {
			selectedImagePath = FilePaths.pathFromURI(selectedImage, activity);
			try {
				// only if this file exists we need to stop
				FileInputStream fstream = new FileInputStream(selectedImagePath);
				fstream.close();
				pickedFile(selectedImagePath);
				return; // we only get this far if there was no exception thrown
			} catch (FileNotFoundException e1) {
			} catch (IOException e1) {}
			
			// fall back to querying the content resolver
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME };

			// Reached when the resolved path can't be opened: ask the content resolver for DATA
			// and DISPLAY_NAME.
			Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				boolean found = cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

				// gallery3d / picasa content is downloaded on a background thread
				if (selectedImage.toString().startsWith("content://com.google.android.gallery3d") 
						|| selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
					// Without a DISPLAY_NAME column the pick fails; with one, the content is
					// copied to a fixed cache name, so each download overwrites the last.
					if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) != -1) {

						final Uri uriurl = selectedImage;
						final Thread thread = new Thread(new Runnable(){public void run(){
							try {// just so we can cancel
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// Restoring the flag makes downloadBitmap see the interrupt on
								// entry and report null at once.
								Thread.currentThread().interrupt();
							}
							getBitmap("image_file_name.jpg",uriurl);
						}});
						showLoading(new Runnable(){public void run(){
							// Cancel interrupts the worker, but downloadBitmap checks the flag
							// only on entry, so a copy already under way carries on.
							thread.interrupt();
							dismissLoading();
						}});
						
						thread.start();
					} else
						onFailed();
				} else {
					// Other providers: the first row's DATA value, or null when there are no rows,
					// goes straight to the listener.
					selectedImagePath = found ? cursor.getString(columnIndex) : null;
					cursor.close();
					cursor = null;

					pickedFile(selectedImagePath);
				}
			} else if (selectedImage != null && selectedImage.toString().length() > 0) {
				// No cursor: any non-empty Uri is downloaded at once, without the 200 ms cancel
				// window.
				final Uri uriurl = selectedImage;
				final Thread thread = new Thread(new Runnable(){public void run(){
					getBitmap("image_file_name.jpg",uriurl);
				}});
				showLoading(new Runnable(){public void run(){
					thread.interrupt();
					dismissLoading();
				}});
				thread.start();
			} else {
				// no file available
				pickedFile(null);
			}
			
			// Closes the cursor the gallery3d branch leaves open.
			if (cursor != null)
				cursor.close();
		}
	}

	static public interface OnFileDownloadCompleteListener
	{
		public void onFileDownloadComplete(String path);
		public void onFileDownloadFailed(Uri path);
	}
	// try and download a file with this uri
	// must be run off the main thread
	// retry must not be negative
	public static String downloadBitmap(String path, Uri url, int retry, OnFileDownloadCompleteListener onComplete)
	{
		File cacheDir = FilePaths.getCacheDir();
		Context context = AppKeys.getContext();
		Thread curThread = Thread.currentThread();
		
		String imagePath = null;
		if (curThread.isInterrupted()) {// quit on interrupt
			if (onComplete != null)
				onComplete.onFileDownloadComplete(null);
		} else {
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			File f = new File(cacheDir, path);
			if (retry < 0)
				throw new IndexOutOfBoundsException("retry is negative? "+retry);
			
			InputStream is = null;
			OutputStream os = null;
			try {
				if (url.toString().startsWith("content://com.google.android.gallery3d")
						|| url.toString().startsWith("content://com.android.gallery3d.provider")) {
					is = context.getContentResolver().openInputStream(url);
				} else {
					is = new URL(url.toString()).openStream();
				}
				os = new FileOutputStream(f);
				IOUtils.copy(is, os);
				os.close();
				is.close();

				imagePath = f.getAbsolutePath();
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends. With retries left, one more try
				// goes to the alternative gallery3d authority with retry 0, so that try cannot
				// recurse again.
				if (retry == 0) {
					if (onComplete != null)
						onComplete.onFileDownloadFailed(url);
					return null;
				} else {
					Uri newUri = alternativePicasaUri(url);
					if (newUri != null)
						return downloadBitmap(path, newUri, 0, onComplete);
					else
						return downloadBitmap(path, newUri, retry/2, onComplete);
				}
			} catch (MalformedURLException e) {
				if (onComplete != null)
					onComplete.onFileDownloadFailed(url);
				return null;
			} catch (IOException e) {
				// Other I/O errors retry the same Uri with one fewer retry; getBitmap's 3 allows
				// four attempts, after which the completion callback gets null.
				if (retry > 0)
					return downloadBitmap(path, url, retry-1, onComplete);
				else imagePath = null;
			} finally {
				// Runs even when opening or copying throws; closeQuietly ignores null and
				// already-closed streams.
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
			}
			
			// Recursive calls and failures return before this point, so onComplete fires once, from
			// the last attempt.
			if (onComplete != null)
				onComplete.onFileDownloadComplete(imagePath);
		}
		return imagePath;
	}
	
	private String getBitmap(String path, Uri url)
	{
		// A cached path goes to pickedFileThreaded, which dismisses the dialog and notifies the
		// listener on the handler thread; a hard failure posts the dismissal and onFailed.
		return downloadBitmap(path, url, 3, new OnFileDownloadCompleteListener() {
			@Override
			public void onFileDownloadComplete(String path) {
				pickedFileThreaded(path);
			}
			@Override
			public void onFileDownloadFailed(Uri path) {
				handler.post(new Runnable(){public void run(){
					dismissLoading();
					onFailed();
				}});
			}
		});
	}
	
}
