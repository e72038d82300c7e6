/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection: each text field, then each
 * file's raw bytes, is written as a part between random boundary lines. The whole response body,
 * error or not, is read back as UTF-8 text.
 */
package com.duowan.pretendbaselibrary.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public class FileUploadUtils {

	/**
	 * Posts the fields and files as multipart/form-data and returns the response body.
	 */
	public static String uploadFile(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// A random UUID makes the boundary unlikely to occur inside a field or file.
		String boundary = "----" + UUID.randomUUID();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
			if (params != null) {
				for (Map.Entry<String, String> field : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
							+ "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> file : files.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
							+ "\"; filename=\"" + file.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					Files.copy(file.getValue().toPath(), out);
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing boundary carries a trailing -- to end the body; the stream closes before
			// the response is read.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		int code = conn.getResponseCode();
		// For status 400 and up the body comes from the error stream, which can be null, and then
		// an empty string is returned.
		try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
