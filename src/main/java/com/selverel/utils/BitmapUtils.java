/*
 * Decodes images from files or assets in two passes over a ReopenableStream. decodeBounds reads
 * only the size, then decode picks a power-of-two sample size and scales the result exactly to the
 * limit. saveToPictures writes a PNG to shared storage and asks the media scanner to index it.
 */
package com.selverel.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	/** A source that can be read again from its start. */
	public interface ReopenableStream {
		/**
		 * Each call returns a new stream, which the caller must close.
		 */
		InputStream open() throws IOException;
	}

	public static class AssetReopenableStream implements ReopenableStream {
		AssetManager manager;
		String name;

		public AssetReopenableStream(AssetManager manager, String name) {
			this.manager = manager;
			this.name = name;
		}

		@Override
		public InputStream open() throws IOException {
			return manager.open(name);
		}
	}

	public static class FileReopenableStream implements ReopenableStream {
		File file;

		public FileReopenableStream(File file) {
			this.file = file;
		}

		@Override
		public InputStream open() throws IOException {
			return new FileInputStream(file);
		}
	}

	public interface OnSaveCompleteListener {
		void onSaveComplete(File saved);
	}

	/**
	 * Original size in outWidth and outHeight; -1 for both if the source can't be read.
	 */
	public static BitmapFactory.Options decodeBounds(ReopenableStream rstream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Preset so that a failure in open, which skips decoding, still leaves -1.
		options.outWidth = options.outHeight = -1;
		try {
			InputStream in = rstream.open();
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "can't read bounds", e);
		}
		return options;
	}

	/**
	 * Decodes with the larger side at most maxSize, keeping the aspect ratio. A null config means
	 * the default one.
	 */
	public static Bitmap decode(ReopenableStream rstream, Bitmap.Config config, int maxSize) throws IOException {
		BitmapFactory.Options bounds = decodeBounds(rstream);
		// A failed bounds read makes size -1, so the loop below doesn't run and the full image is
		// decoded.
		int size = Math.max(bounds.outWidth, bounds.outHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (config != null)
			options.inPreferredConfig = config;
		options.inSampleSize = 1;
		// Halves while the halved size still reaches maxSize. A 4000x3000 image with maxSize 1200
		// stops at 2, since 4000 / 4 = 1000 is below 1200, and decodes to about 2000x1500.
		while (size / (options.inSampleSize * 2) >= maxSize)
			options.inSampleSize *= 2;
		InputStream in = rstream.open();
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		// BitmapFactory returns null for data it can't decode; turning that into an IOException
		// gives callers one failure path.
		if (bmp == null)
			throw new IOException("not a picture");
		// Finishes the example: 1200 / 2000 = 0.6 gives 1200x900. An image already within maxSize
		// keeps its size.
		float scale = (float) maxSize / Math.max(bmp.getWidth(), bmp.getHeight());
		if (scale < 1) {
			// Each side stays at least 1 px for extreme aspect ratios, and the sampled bitmap is
			// recycled once the scaled copy exists.
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
					Math.max(1, Math.round(bmp.getHeight() * scale)), true);
			bmp.recycle();
			bmp = scaled;
		}
		return bmp;
	}

	/** Null when there is no path. */
	public static Bitmap decodeFile(String path, Bitmap.Config config, int maxSize) throws IOException {
		if (path == null)
			return null;
		return decode(new FileReopenableStream(new File(path)), config, maxSize);
	}

	public static Bitmap decodeAsset(AssetManager manager, String name, Bitmap.Config config, int maxSize) throws IOException {
		return decode(new AssetReopenableStream(manager, name), config, maxSize);
	}

	/**
	 * Decodes the stream at the given sample size and closes it.
	 */
	public static Bitmap getImageFromStream(InputStream in, int sampleSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try {
			// May return null when the data is not an image; in is closed either way.
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes bmp as a new PNG named prefix + time into the Pictures folder, then calls l once with
	 * that file.
	 */
	public static void saveToPictures(Activity act, Bitmap bmp, String prefix, OnSaveCompleteListener l) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, prefix + System.currentTimeMillis() + ".png");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// Scanning lets gallery apps list the new file; no completion callback is used.
			MediaScannerConnection.scanFile(act, new String[] { file.getPath() }, new String[] { "image/png" }, null);
		} catch (IOException e) {
			Log.e(TAG, "can't save " + file, e);
		}
		// Runs even after a failed write, so the file passed may be missing or incomplete.
		l.onSaveComplete(file);
	}
}
