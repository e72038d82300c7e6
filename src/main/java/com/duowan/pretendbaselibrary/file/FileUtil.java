/*
 * Streams one asset file into a folder in 8 KB chunks, creating the folder first and keeping the
 * asset's name.
 */
package com.duowan.pretendbaselibrary.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies assets/assetName to destDir/assetName. False when the asset or the folder can't be
	 * used.
	 */
	public static boolean copyAssetTo(Context ctx, String assetName, File destDir) {
		// A null folder, or one that neither exists nor can be made, fails before the asset is
		// opened.
		if (destDir == null || (!destDir.exists() && !destDir.mkdirs())) {
			return false;
		}
		try (InputStream in = ctx.getAssets().open(assetName);
				OutputStream out = new FileOutputStream(new File(destDir, assetName))) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
