/*
 * A download worker thread, one per requested URL. It streams the URL into localPath plus ".temp",
 * renames that to localPath on success, and reports start, progress, completion and failure to a
 * FileDownloadingListener, and stop or pause to an IFileDownloadStateListener. Results are posted
 * through the handler or called straight from the worker thread, as callbackInUI says. Cancel and
 * pause are polled after each 512-byte read, and whatever the outcome the task removes itself from
 * the engine at the end.
 */
package com.duowan.ipretend.downloader;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloadTask extends Thread implements Runnable{
	private static final String TAG = FileDownloadTask.class.getSimpleName();
	private final String EXTRA_NAME = ".temp";
	
	public Handler handler;
	public String url;
	public String localPath;
	public FileDownloadingListener listener;
	public IFileDownloadStateListener stateListener;
	public FileLoadingEngine fileLoadingEngine;
	
	/**
	 * Per-task pause gate: isPause is set from outside, the loop blocks in waitDL, and notifyDL
	 * wakes it.
	 */
	public DownTaskLock downTaskLock = new DownTaskLock();
	
	public boolean callbackInUI = true;
	
	/**
	 * Whole percent read so far, updated after every chunk when the length is known, independent
	 * of the 3% callback throttle.
	 */
	public int currProg = 0;
	
	
	public boolean isCallbackInUI() {
		return callbackInUI;
	}

	public void setCallbackInUI(boolean callbackInUI) {
		this.callbackInUI = callbackInUI;
	}
	
	public IFileDownloadStateListener getStateListener() {
		return stateListener;
	}

	public void setStateListener(IFileDownloadStateListener stateListener) {
		this.stateListener = stateListener;
	}
	
	/**
	 * Reports whichever thread calls it, which is this task's thread only when called from inside
	 * run.
	 */
	public long getThreadId(){
		return Thread.currentThread().getId();
	}
	
	public String getThreadName(){
		return Thread.currentThread().getName(); 
	}

	public FileDownloadTask(FileLoadingEngine broker, Handler handler, String url, String localPath, FileDownloadingListener listener){
		this.fileLoadingEngine = broker;
		this.handler = handler;
		this.url = url;
		this.localPath = localPath;
		this.listener = listener;
	}
	
	/**
	 * Tasks compare equal by url alone, so two tasks for the same URL with different paths or
	 * listeners count as the same.
	 */
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof FileDownloadTask){
			try {
				return url.equals(((FileDownloadTask)obj).url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	};
	
	@Override
	public void run() {
		waitIfPause();
		downloadFile(localPath, url);
	}
	
	/**
	 * Blocks once on the engine-wide pause flag before any I/O, until that flag's monitor is
	 * notified. An interrupt there reports a stop only when callbacks are direct, and the download
	 * still goes ahead.
	 */
	private void waitIfPause(){
		AtomicBoolean pause = fileLoadingEngine.getPause();
		synchronized(pause){
			if(pause.get()){
				try {
					pause.wait();
				} catch (InterruptedException e) {
					if(!callbackInUI && stateListener != null){
						stateListener.onLoadingStop(url, "Interrupted");
					}
					e.printStackTrace();
				}
			}
		}
	}
	
	private volatile boolean isCancel = false;
	/**
	 * Only sets a flag; the loop notices it after its next read, so a download blocked in a read
	 * or in a pause wait does not stop at once.
	 */
	public void cancel() {
		isCancel = true;
	}

	public void downloadFile(final String localPath, final String urlPath) {
		File localFile = null;
		try {
			localFile = new File(localPath + EXTRA_NAME);
			
			// 创建目录、文件
			if (!localFile.exists()) {
				File parent = localFile.getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
				localFile.createNewFile();
			}
			
			// Posted whatever callbackInUI says, so the start event always reaches the listener on
			// the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null){
						listener.onLoadingStarted(urlPath);
					}
				}
			});
			
			HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
			conn.setConnectTimeout(8000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			
			// getContentLength is -1 when the server sends no length; the len > 0 test below then
			// skips all progress.
			final double len = conn.getContentLength();// 获取下载文件的大小
			final int rCode = conn.getResponseCode();
			
			if (rCode == 200) {
				FileOutputStream outStream = new FileOutputStream(localFile);
				InputStream inputStream = conn.getInputStream();
				byte[] buffer = new byte[512];
				int length = 0;
				double readTotal = 0;
				double lastReadPercent = 0;
				
				while ((length = inputStream.read(buffer)) != -1) {
					// 将每次读取的数据量写到指定文件中
					outStream.write(buffer, 0, length);
					readTotal += length;
					// 进度值
					if (len > 0) {
						final double currReadPercent = 100 * readTotal / len;
						currProg = (int)currReadPercent;
						// 每隔3%才回调一次进度
						if (currReadPercent - lastReadPercent > 3) {
							lastReadPercent = currReadPercent;
							final int prog = (int)lastReadPercent;
							
							if(callbackInUI){
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(listener != null){
											listener.onLoadingProgressUpdate(url, prog);
										}
									}
								});
							}else{
								if(listener != null){
									listener.onLoadingProgressUpdate(url, prog);
								}
							}
						}
					}
					
					if(isCancel){
						inputStream.close();
						outStream.close();
						// delete downloading file;
						if (localFile != null) {
							localFile.delete();
						}
						if(callbackInUI){
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(stateListener != null){
										stateListener.onLoadingStop(url, "Cancel");
									}
								}
							});
						}else{
							if(stateListener != null){
								stateListener.onLoadingStop(url, "Cancel");
							}
						}
						
						return;
					}
					
					// Each pass through the loop while paused reports a pause and then blocks in
					// waitDL until notifyDL; an interrupt there is rethrown and ends in the
					// Interrupted stop below.
					if(downTaskLock.isPause){
						if(callbackInUI){
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(stateListener != null){
										stateListener.onLoadingPause(url, "Pause");
									}
								}
							});
						}else{
							if(stateListener != null){
								stateListener.onLoadingPause(url, "Pause");
							}
						}
					}
					downTaskLock.waitDL();
				}
				
				inputStream.close();
				outStream.close();
				//FileOutputStream to File rename to target file
				localFile.renameTo(new File(localPath));
				if(callbackInUI){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onLoadingComplete(url, localPath);
							}
						}
					});
				}else{
					if(listener != null){
						listener.onLoadingComplete(url, localPath);
					}
				}
			}else{
				if(callbackInUI){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onLoadingFailed(url, "下载失败,返回码" + rCode);
							}
						}
					});
				}else{
					if(listener != null){
						listener.onLoadingFailed(url, "下载失败,返回码" + rCode);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			
			// An interrupt keeps the partial temp file and reports a stop; any other exception
			// deletes it and reports a failure with the exception message.
			if(e instanceof InterruptedException){
				if(callbackInUI){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(stateListener != null){
								stateListener.onLoadingStop(url, "Interrupted");
							}
						}
					});
				}else{
					if(stateListener != null){
						stateListener.onLoadingStop(url, "Interrupted");
					}
				}
			}else{
				// delete downloading file;
				if (localFile != null && localFile.exists()) {
					localFile.delete();
				}
				if(callbackInUI){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(listener != null){
								listener.onLoadingFailed(url, e.getMessage());
							}
						}
					});
				}else{
					if(listener != null){
						listener.onLoadingFailed(url, e.getMessage());
					}
				}
			}
		} finally{
			// Runs on every exit path, including the early return after cancel, so the engine
			// always drops this task.
			Log.d(TAG, "thread finally");
			fileLoadingEngine.removeDownloadTask(this);
			fileLoadingEngine.updateDownloadTaskList();
		}
	}
	
	public class DownTaskLock{
		public boolean isPause;
		
		public synchronized void notifyDL(){
			notifyAll();
		}
		
		public synchronized void waitDL() throws InterruptedException{
			if(isPause){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
}
