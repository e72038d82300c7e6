package com.duowan.pretendbaselibrary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtil {

	/**
	 * The file path behind a picked file or media Uri; null when it can't be told.
	 */
	public static String getPathFromUri(Context ctx, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = {MediaStore.MediaColumns.DATA};
			try (Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** The media scanner adds the file to the gallery. */
	public static void addImageToGallery(String path, Context ctx) {
		MediaScannerConnection.scanFile(ctx, new String[] {path}, new String[] {"image/jpeg"}, null);
	}

	public static void addVideoToGallery(String path, Context ctx) {
		MediaScannerConnection.scanFile(ctx, new String[] {path}, new String[] {"video/mp4"}, null);
	}
}
