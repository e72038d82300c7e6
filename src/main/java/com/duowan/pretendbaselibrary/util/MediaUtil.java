package com.duowan.pretendbaselibrary.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

	public static void addImageToGallery(String path, Context ctx) {
		addToGallery(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, "image/jpeg");
	}

	public static void addVideoToGallery(String path, Context ctx) {
		addToGallery(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, "video/mp4");
	}

	private static void addToGallery(Context ctx, Uri collection, String path, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		ctx.getContentResolver().insert(collection, values);
	}
}
