package com.dalvirel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths behind picked media.
 */
public class FileUtils {

	/**
	 * The file path of a file:// uri, or the MediaStore data column of a content:// uri; null when
	 * the provider gives no path.
	 */
	public static String getPath(Context context, Uri uri) {
		// A uri with no scheme falls through to the content query.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// The index is -1 when the provider has no data column, and moveToFirst is false on an
			// empty cursor.
			if (column >= 0 && cursor.moveToFirst()) {
				return cursor.getString(column);
			}
		} finally {
			// Runs on the return inside the try as well.
			cursor.close();
		}
		return null;
	}
}
