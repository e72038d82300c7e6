/*
 * Per-URL download callbacks: start, progress percent, failure reason, and completion with the
 * saved file path.
 */
package com.duowan.ipretend.downloader;

/**
 * 下载文件监听器
 * 
 */
public interface FileDownloadingListener {
	void onLoadingStarted(String url);
	void onLoadingProgressUpdate(String url, int prog);
	void onLoadingFailed(String url, String reason);
	void onLoadingComplete(String url, String targetFilePath);
}
