/*
 * Single app-wide entry point for file downloads: it checks arguments, wraps each request in a
 * FileDownloadTask and hands it to one FileLoadingEngine shared by all callers. Tasks are built
 * with the application's UI handler for their callbacks. Status, progress and cancel requests are
 * forwarded to the engine by URL.
 */
package com.duowan.ipretend.downloader;

import android.os.Handler;
import android.text.TextUtils;

import com.duowan.ipretend.PretendApplication;
import com.duowan.pretendbaselibrary.LogPrint;

/**
 * 下载文件工具管理类
 * 
 */
public class FileDownloader {
	/** 日志标签 **/
	public static final String FILE_LOADER_TAG = "FileDownloader";
	
	private static volatile FileDownloader instance;
	
	private Handler handler = PretendApplication.getUiHandler();
	
	private FileLoadingEngine fileLoadingEngine;
	
	private FileDownloader() {
		fileLoadingEngine = new FileLoadingEngine(handler);
	}
	
	/**
	 * 单例
	 */
	public static FileDownloader getInstance(){
		// Double-checked locking; the volatile field keeps other threads from seeing a partly
		// built instance.
		if(instance == null){
			synchronized (FileDownloader.class) {
				if(instance == null){
					instance = new FileDownloader();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 下载文件
	 * 
	 * @param url 远程地址
	 * @param targetFilePath 本地存放路径
	 * @param listener 下载监听器
	 */
	public void downloadFile(final String url, final String targetFilePath, final FileDownloadingListener listener) {
		// An empty url or path fails without creating a task; the failure is posted to the UI
		// handler, and nothing is reported when listener is null.
		if(TextUtils.isEmpty(url) || TextUtils.isEmpty(targetFilePath)){
			if(listener != null){
				log("参数为空!!");
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoadingFailed(url, "参数出错了");
					}
				});
			}
			return;
		}
		
		//下载任务提交
		FileDownloadTask downloadTask = new FileDownloadTask(fileLoadingEngine, handler, url, targetFilePath, listener);
		fileLoadingEngine.submit(downloadTask);
	}
	
	/**
	 * 是否在下载中
	 */
	public boolean isLoading(String url) {
		// Null or blank URLs are answered false without asking the engine.
		if(url == null || url.trim().length() <= 0){
			return false;
		}
		
		return fileLoadingEngine.isLoading(url);
	}
	
	/**
	 * 取消下载
	 */
	public void cancel(String url) {
		fileLoadingEngine.cancel(url);
	}
	
	/**
	 * 取得当前下载的进度
	 */
	public int getCurrProg(String url){
		return fileLoadingEngine.getCurrProg(url);
	}
	
	//======================================== 辅助方法 ========================================
	public static void log(Object obj){
		LogPrint.debug(FILE_LOADER_TAG, obj);
	}
	
	public static void error(Object obj){
		LogPrint.error(FILE_LOADER_TAG, obj);
	}
}
