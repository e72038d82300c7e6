package com.duowan.ipretend.downloader;

/**
 * Callbacks carrying a download's url and the reason when it pauses or stops.
 */
public interface IFileDownloadStateListener {
	public abstract void onLoadingPause(String url, String reason);

	public abstract void onLoadingStop(String url, String reason);
}
