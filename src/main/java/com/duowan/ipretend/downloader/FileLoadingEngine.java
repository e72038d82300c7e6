/*
 * Queues download tasks by url and runs them on a fixed thread pool. submit and submitToFront do
 * their bookkeeping on engineExecutor: downloadTaskMap holds every known task, downloadTaskList is
 * the waiting queue, and a repeated url reuses the existing task with the new listener.
 * updateDownloadTaskList moves the head of the queue into loadingMap and runs it on taskExecutor.
 * removeDownloadTask drops a url from both maps, and the pause flag is shared with tasks through
 * getPause.
 */
package com.duowan.ipretend.downloader;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileLoadingEngine {
	/**
	 * Tasks handed to taskExecutor, by url; its size is the running count that
	 * updateDownloadTaskList checks.
	 */
	private HashMap<String, FileDownloadTask> loadingMap = new HashMap<String, FileDownloadTask>();
	/**
	 * Every task the engine knows, waiting or running, by url; this is what makes a second submit
	 * of a url reuse the task.
	 */
	private HashMap<String, FileDownloadTask> downloadTaskMap = new HashMap<String, FileDownloadTask>();
	private ArrayList<FileDownloadTask> downloadTaskList = new ArrayList<FileDownloadTask>();
	private final AtomicBoolean pause = new AtomicBoolean(false);
	private Executor taskExecutor = null;
	private Executor engineExecutor = null;
	private final int MAX_LOADING_SIZE = 5;
	private Handler handler;

	public FileLoadingEngine() {
		// engineExecutor runs the submit bookkeeping off the caller's thread, while taskExecutor
		// runs the downloads themselves.
		this.taskExecutor = Executors.newFixedThreadPool(MAX_LOADING_SIZE);
		this.engineExecutor = Executors.newFixedThreadPool(MAX_LOADING_SIZE);
	}

	public FileLoadingEngine(Handler handler) {
		this.taskExecutor = Executors.newFixedThreadPool(MAX_LOADING_SIZE);
		this.engineExecutor = Executors.newFixedThreadPool(MAX_LOADING_SIZE);
		this.handler = handler;
	}

	public void submit(final FileDownloadTask downloadTask) {
		engineExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Locks downloadTaskList so the map and the list change together; every change to
				// them, also from a finishing task's thread, takes this lock.
				synchronized (downloadTaskList) {
					FileDownloadTask task = downloadTaskMap
							.get(downloadTask.url);
					FileDownloader.log("传进来的task: " + downloadTask.localPath
							+ "; url: " + downloadTask.url);
					if (task == null) {
						FileDownloader.log("下载任务不存在，新建个任务！");
						downloadTaskMap.put(downloadTask.url, downloadTask);
						downloadTaskList.add(downloadTask);
						updateDownloadTaskList();
					} else {
						FileDownloader.log("下载任务已经存在，当前进度："
								+ task.currProg);
						// The new listener replaces the old one, and the started and
						// current-progress callbacks are replayed on the handler's thread so it
						// catches up.
						task.listener = downloadTask.listener;
						if (task.listener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									task.listener.onLoadingStarted(task.url);
									task.listener.onLoadingProgressUpdate(
											task.url, task.currProg);
								}
							});

						}
					}
				}
			}
		});
	}

	public void submitToFront(final FileDownloadTask downloadTask) {
		engineExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (downloadTaskList) {
					FileDownloadTask task = downloadTaskMap
							.get(downloadTask.url);
					if (task == null) {
						downloadTaskMap.put(downloadTask.url, downloadTask);
						// submitToFront does not call updateDownloadTaskList, so the task waits at
						// the head of the queue until the next call starts one.
						downloadTaskList.add(0, downloadTask);
					} else {
						downloadTaskList.remove(task);
						task.listener = downloadTask.listener;
						downloadTaskList.add(0, task);
					}
				}
			}
		});
	}

	public void updateDownloadTaskList() {
		synchronized (downloadTaskList) {
			// The check is strictly greater, so with five in loadingMap a sixth still starts; each
			// call starts at most one task.
			if (loadingMap.size() > MAX_LOADING_SIZE || downloadTaskList.size() <= 0) return;
			FileDownloadTask task = downloadTaskList.remove(0);
			loadingMap.put(task.url, task);
			taskExecutor.execute(task);
		}
	}

	public void removeDownloadTask(FileDownloadTask task) {
		synchronized (downloadTaskList) {
			// Dropping the url from both maps lets the same url be submitted later as a new task.
			loadingMap.remove(task.url);
			downloadTaskMap.remove(task.url);
		}
	}

	public AtomicBoolean getPause() {
		return pause;
	}

	/**
	 * Only sets the flag; no waiting thread is woken until resume.
	 */
	public void pause() {
		pause.set(true);
	}

	public void resume() {
		synchronized (pause) {
			// notifyAll needs the monitor of pause, so it is held while clearing the flag and
			// waking every thread waiting on it.
			pause.set(false);
			pause.notifyAll();
		}
	}

	public int getCurrProg(String url) {
		FileDownloadTask task = downloadTaskMap.get(url);
		// -1 means the url is not in downloadTaskMap.
		return task != null ? task.currProg : -1;
	}

	public boolean isLoading(String url) {
		if (url == null || url.trim().length() <= 0)
			return false;
		FileDownloadTask task = downloadTaskMap.get(url);
		// True for a queued or a running task; a null or blank url is false.
		return task != null;
	}

	public void cancel(String url) {
		if (!TextUtils.isEmpty(url)) {
			synchronized (downloadTaskList) {
				FileDownloadTask task = downloadTaskMap.get(url);
				if (task != null) {
					// Only asks the task to stop; it stays in both maps until removeDownloadTask
					// removes it.
					task.cancel();
				}
			}
		}
	}
}
