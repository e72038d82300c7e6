/*
 * Locates and creates the app's folders on external storage through a lazily created singleton.
 * Every path hangs off a root folder named Pretend: data with a .nomedia marker,
 * data/wallpaper_resource, and temp. Each getter creates missing folders and returns null when no
 * root can be found, so callers must check for null.
 */
package com.duowan.ipretend;

import android.os.Environment;

import com.duowan.pretendbaselibrary.file.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppCacheUtil {

    public static final String ROOT_FILE_NAME = "Pretend";


    private static AppCacheUtil lolboxFileCache;

    public static AppCacheUtil getInstance() {
        if (lolboxFileCache == null)
            lolboxFileCache = new AppCacheUtil();
        return lolboxFileCache;
    }

    private File rootCache;
    private File dataDir;
    private File tempDir;


    private AppCacheUtil() {

    }

    /**
     * The first storage listed by StorageUtils wins; otherwise standard external storage is used,
     * but only when mounted. A found root is kept in the field, while a null result is not, so a
     * later call tries again.
     */
    public File getRootCache() {
        if (rootCache != null)
            return rootCache;
        List<StorageUtils.StorageInfo> infoList = StorageUtils.getStorageList();
        if (infoList != null && infoList.size() > 0) {
            StorageUtils.StorageInfo info = infoList.get(0);
            rootCache = new File(info.path, ROOT_FILE_NAME);
        } else if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            rootCache = new File(Environment.getExternalStorageDirectory(),
                    ROOT_FILE_NAME);
        }
        if (rootCache != null && !rootCache.exists())
            rootCache.mkdirs();
        return rootCache;
    }

    public File getDataDir() {
        if (dataDir != null)
            return dataDir;
        File rootCache = getRootCache();
        if (rootCache == null || !rootCache.exists())
            return null;
        String dataDirPath = rootCache.getAbsolutePath() + File.separator + "data";
        File dataDir = new File(dataDirPath);
        if (!dataDir.exists())
            dataDir.mkdirs();
        // The empty .nomedia file tells the media scanner to skip the data folder; a failed create
        // is only printed.
        String nomedia = dataDirPath + File.separator + ".nomedia";
        File noMediaFile = new File(nomedia);

        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return dataDir;
    }

    /**
     * Builds the path afresh on every call and returns null when the data folder can't be had.
     */
    public File getWallpaperResourceDir() {
        File dataDir = getDataDir();
        File resDir = null;
        if (dataDir != null && dataDir.exists()) {
            String resDirPath = dataDir.getAbsolutePath() + File.separator + "wallpaper_resource";
            resDir = new File(resDirPath);
            if (!resDir.exists()) {
                resDir.mkdirs();
            }
        }
        return resDir;
    }

    /**
     * Sits directly under the root, not under data, so temp files get no .nomedia marker.
     */
    public File getTempDir() {
        File rootDir = getRootCache();
        File tempDir = null;
        if (rootDir != null && rootDir.exists()) {
            String tempDirPath = rootDir.getAbsolutePath() + File.separator + "temp";
            tempDir = new File(tempDirPath);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }
        return tempDir;

    }


}
