package com.duowan.pretendbaselibrary.file;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

	public static class StorageInfo {
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	/**
	 * The writable storage roots: the primary external storage first, when it is mounted, then
	 * the secondary ones the system names.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			list.add(new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath()));
		}
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondary)) {
			for (String path : secondary.split(File.pathSeparator)) {
				if (new File(path).canWrite()) {
					list.add(new StorageInfo(path));
				}
			}
		}
		return list;
	}
}
