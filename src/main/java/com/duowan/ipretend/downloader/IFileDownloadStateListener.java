package com.duowan.ipretend.downloader;

/**
 * Callbacks carrying a download's name and local path when it pauses or stops.
 */
public interface IFileDownloadStateListener {
	public abstract void onLoadingPause(String name, String path);

	public abstract void onLoadingStop(String name, String path);
}
