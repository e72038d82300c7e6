package com.duowan.pretendbaselibrary.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapUtil {

	/**
	 * Decodes the file down-sampled by a power of two until it is no larger than the screen, so
	 * large photos do not run out of memory. Null when the file can't be decoded.
	 */
	public static Bitmap getSafeBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
