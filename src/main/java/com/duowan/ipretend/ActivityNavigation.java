/*
 * Opens PreviewShareActivity for one file; resType should be TYPE_PHOTO or TYPE_VIDEO, as any
 * other value leaves the preview empty.
 */
package com.duowan.ipretend;

import android.app.Activity;
import android.content.Intent;

public class ActivityNavigation {
	public static void toPreviewShareActivity(Activity act, int resType, String filePath) {
		Intent intent = new Intent(act, PreviewShareActivity.class);
		intent.putExtra(PreviewShareActivity.EXTRA_TYPE, resType);
		intent.putExtra(PreviewShareActivity.EXTRA_FILE_PATH, filePath);
		act.startActivity(intent);
	}
}
