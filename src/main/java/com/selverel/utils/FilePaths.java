/*
 * Static helpers for path strings and app storage: resolving a content Uri to a file path,
 * stripping, replacing or reading extensions, deleting files that share a base name, and locating
 * or wiping the cache directories. The Context comes from AppKeys, so getFile, getCacheDir and
 * cleanCacheDirs need AppKeys to hold one first. Extension helpers only count dots after the last
 * '/'.
 */
package com.selverel.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/*
 * FilePaths
 *
 * Static functions pertaining to file system paths
 *
 */
public final class FilePaths
{
	private final static String TAG = "FilePaths";


	public static void setContext(Context context)
	{
		Log.e(TAG, "You should not use FilePaths.setContext()");
		// Logs an error on every call but still stores the context when AppKeys has none; an
		// existing context is never replaced.
		if (AppKeys.appContext == null)
			AppKeys.setContext(context);
	}

	public static Context getContext() {
		return AppKeys.getContext();
	}

	// passing activity from android lib..
	// check if there is a better solution
	public static String pathFromURI(Uri uri, Activity act)
	{
		String filemanagerstring 	= uri.getPath();
		// The media store's DATA column wins; the Uri's own path is the fallback, e.g. for
		// file-manager Uris.
		String selectedImagePath 	= getPath(uri, act);

		// get image path (e.g. file explorer)
		return (selectedImagePath != null) ?
				selectedImagePath		: filemanagerstring;
	}


	/**
	 * Returns null when the query gives no cursor or no row.
	 */
	private static String getPath(Uri uri, Activity act) {
		String path = null;

		String [] projection = { MediaStore.Images.Media.DATA };

		// activity can't be null!
		Cursor cursor = act.managedQuery(uri, projection, null, null, null);

		if(cursor!=null)
		{
			// getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks the
			// DATA column.
			int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				path = cursor.getString(column_index);
		}
		return path;
	}

	// returns a file lying in the appropriate directory
	public static File getFile(String path) {
		File dir = getContext().getExternalFilesDir(null);
		return new File(dir, path);
	}

	// this is a bandaid... i don't know any better way to tell
	public static boolean hasExtension(String path)
	{
		int extensioni = path.lastIndexOf(".");
		int directoryi = path.lastIndexOf("/");
		// 'a/b.c' is true; 'a.b/c' is false because its dot lies before the last slash.
		return extensioni != -1 && (directoryi < 0 || directoryi <= extensioni);
	}

	// this is a bandaid... i don't know any better way to tell
	public static String removeExtensionLevel(String path)
	{
		int extensioni = path.lastIndexOf(".");
		int directoryi = path.lastIndexOf("/");
		if (extensioni != -1 && (directoryi < 0 || directoryi <= extensioni))
			path = path.substring(0, extensioni);
		return path;
	}



	// removes all extensions from a path
	public static String removeExtension(String path)
	{
		// Strips one dot level per pass: 'photo.tar.gz' becomes 'photo.tar', then 'photo'.
		while (hasExtension(path))
			path = removeExtensionLevel(path);
		return path;
	}

	public static String setExtension(String path, String ext)
	{
		// ext must be non-empty; a leading dot is dropped, so 'a/photo.tar.gz' with '.jpg' gives
		// 'a/photo.jpg'.
		if (ext.substring(0, 1).equals("."))
			ext = ext.substring(1);
		path = removeExtension(path);
		return path + "." + ext;
	}

	// returns null on fail
	public static String getExtension(String path) {
		int dirSepIndex = path.lastIndexOf("/") + 1;
		if (dirSepIndex < 0)
			dirSepIndex = 0;
		// Leading dots of the name are skipped, then everything after the first remaining dot is
		// returned: 'd/.x.tar.gz' gives 'tar.gz'; no dot or a trailing dot gives null.
		while (path.startsWith(".", dirSepIndex))
			++dirSepIndex;
		int extIndex = path.indexOf(".", dirSepIndex);
		if (extIndex < 0 || extIndex >= path.length() - 1) {
			return null;
		}
		return path.substring(extIndex + 1);
	}

	public static int deleteBaseNames(String dir, String filename) {
		File fileDir = new File(dir);
		BaseNameFilter filter = new BaseNameFilter();
		// Only the last extension is dropped and case is ignored: for 'img.jpg', files img.png,
		// IMG.JPG and img match, but img.tar.gz does not.
		filename = BaseNameFilter.removeExtension(filename);
		filter.setBaseName(filename);
		File[] files = fileDir.listFiles(filter);
		// listFiles gives null when dir is not a readable directory, reported as zero deletions.
		if (files == null)
			return 0;

		int numDeleted = 0;
		for (File f : files) {
			boolean deleted = f.delete();
			if (deleted) {
				Log.d(TAG, "Deleted " + f.getAbsolutePath());
				numDeleted++;
			}
			else
				Log.d(TAG, "Failed to delete " + f.getAbsolutePath());
		}
		return numDeleted;
	}

	public static int deleteBaseNames(String path) {
		File f = new File(path);
		return deleteBaseNames(f.getParent(), f.getName());
	}

	public static class BaseNameFilter implements FileFilter {
		private String baseName;

		public static String removeExtension(String s) {
			int pos = s.lastIndexOf(".");
			// pos > 0 keeps names that start with a dot, such as '.nomedia', whole.
			if (pos > 0)
				return s.substring(0, pos);
			return s;
		}

		public void setBaseName(String baseName) {
			this.baseName = baseName.toLowerCase(Locale.US);
		}

		@Override
		public boolean accept(File pathname) {
			String fileName = pathname.getName();
			if (fileName == null || fileName.length() <= 0)
				return false;

			fileName = removeExtension(fileName);
			String thisBase = fileName.toLowerCase(Locale.US);
			return thisBase.equals(this.baseName);
		}
	}


	public static File getCacheDir() {
		Context c = AppKeys.getContext();
		File dir = c.getExternalCacheDir();
		// getExternalCacheDir is null when external storage is unavailable, so the internal cache
		// is used instead.
		if (dir == null)
			dir = c.getCacheDir();
		return dir;
	}

	public static void cleanCacheDirs() {
		Context c = AppKeys.getContext();

		// deleteDir removes each cache directory itself as well as its contents; any exception is
		// swallowed, so a throw on the internal cache also skips the external one.
		try {
			File dir = c.getCacheDir();
			if (dir != null && dir.isDirectory())
				deleteDir(dir);
			dir = c.getExternalCacheDir();
			if (dir != null && dir.isDirectory())
				deleteDir(dir);
		} catch (Exception e) {}
	}


	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			// Children are deleted first so the directory is empty when its own delete runs; the
			// first failure ends the walk with false and leaves later entries in place.
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}
		return dir.delete();
	}
}
