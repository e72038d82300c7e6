package com.zalsaza.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the media SDK, and the file types its tools accept.
 */
public class FileUtils {
    private static final List<String> CONCAT_TYPES = Arrays.asList("mp4", "ts", "m4a", "aac", "mp3", "wav");
    private static final List<String> SNAPSHOT_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp");
    /** Images are copied as numbered .bmp files for image2 to read, so they must be BMP. */
    private static final List<String> FILTER_IMG_TYPES = Arrays.asList("bmp");
    private static final List<String> AUDIO_EXTRACT_TYPES = Arrays.asList("aac", "m4a", "mp3", "wav");
    /** ffmpeg demuxer names of the video containers the tools read. */
    private static final List<String> VIDEO_FORMATS = Arrays.asList("mov", "mp4", "m4a", "3gp", "3g2", "mj2", "mpegts", "matroska", "webm", "flv", "avi");

    public static String getFileDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "zalsaza");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getDiskCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkPath(String path) {
        return path != null && new File(path).exists();
    }

    /** The path is a file that can be written. */
    public static boolean checkFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canWrite();
    }

    public static boolean createFile(String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteDir(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean copyFile(String src, String dst) {
        try {
            createFile(dst);
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeFileSdcard(String path, String content) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static double roundDown(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.DOWN).doubleValue();
    }

    /** The extension without its dot, or "" when the name has none. */
    public static String getPathExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path, int quality) throws IOException {
        createFile(path);
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, quality, out);
        }
    }

    private static boolean hasType(String path, List<String> types) {
        return path != null && types.contains(getPathExtension(path).toLowerCase(Locale.ROOT));
    }

    public static boolean isConcatVideoSupport(String path) {
        return hasType(path, CONCAT_TYPES);
    }

    public static boolean isMp4OrTs(String path) {
        return hasType(path, Arrays.asList("mp4", "ts"));
    }

    public static boolean isSnapshotSupport(String extension) {
        return extension != null && SNAPSHOT_TYPES.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isFilterImgSupport(String path) {
        return hasType(path, FILTER_IMG_TYPES);
    }

    public static boolean isTranscodeAudioExtractSupport(String outputPath) {
        return hasType(outputPath, AUDIO_EXTRACT_TYPES);
    }

    /** formatName is a probe's demuxer name list, such as "mov,mp4,m4a,3gp,3g2,mj2". */
    public static boolean isVideoTypeSupport(String formatName) {
        if (formatName == null) {
            return false;
        }
        for (String name : formatName.split(",")) {
            if (VIDEO_FORMATS.contains(name.trim())) {
                return true;
            }
        }
        return false;
    }
}
