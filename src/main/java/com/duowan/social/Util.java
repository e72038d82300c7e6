/*
 * Static helpers for share targets: a toast asking the user to install a missing client, a
 * blocking HTTP download into memory, a stream reader and a ranged file read. The download reads
 * its stream through inputStreamToByte, and Social.saveImageHttpUrl builds on it. Failures are
 * logged and turned into null returns rather than thrown.
 */
package com.duowan.social;

import android.content.Context;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
    /**
     * prefix is the client name inserted into the install prompt.
     */
    public static void missClient(Context context, String prefix) {
        Toast.makeText(context, String.format("请先安装%s客户端", prefix), Toast.LENGTH_SHORT).show();
    }


    /**
     * 获取http服务器图片byte[]
     *
     * @param url
     * @return 失败时返回null
     */

    public static byte[] getHtmlByteArray(final String url) {
        // Stays null if opening or reading fails. For an HTTP error status, getInputStream throws,
        // so null is returned then too.
        byte[] ret = null;
        try {

            URL htmlUrl = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection) htmlUrl
                    .openConnection();
            InputStream inputStream = httpConnection.getInputStream();
            ret = inputStreamToByte(inputStream);
            inputStream.close();
            httpConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static byte[] inputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        // Copies in 5 KB chunks until read reports the end of the stream; the entire content ends
        // up in memory.
        byte[] buf = new byte[5 * 1024]; // 5k buffer
        int i;
        while ((i = is.read(buf)) > 0) {
            bytestream.write(buf, 0, i);
        }
        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }

    /**
     * 从文件的offset位置读取len个字节
     *
     * @param fileName 文件名
     * @param offset   起始点
     * @param len      -1表示读取到结束
     * @return
     */
    public static byte[] readFromFile(String fileName, int offset, int len) {
        byte[] b = null;
        // Null is returned for a null name, a missing file, a negative offset, a non-positive
        // length, or a range that runs past the end.
        if (fileName == null) {
            return b;
        }
        File file = new File(fileName);
        if (file.exists()) {
            if (len == -1) {
                len = (int) file.length();
            }
            // Example: a 100-byte file with offset 10 and len 20 reads bytes 10 through 29. Offset
            // 90 with len 20 is rejected because 110 exceeds 100.
            if (offset < 0 || len <= 0 || offset + len > (int) file.length()) {
                return b;
            }
            try {
                RandomAccessFile in = new RandomAccessFile(fileName, "r");
                b = new byte[len];
                in.seek(offset);
                in.readFully(b);
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }


}
