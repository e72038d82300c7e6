/*
 * Shows one status-bar notification for an app update download and rewrites it in place as the
 * download moves on. The constructor posts it at 0%, progress moves the bar, and done or fail
 * switch it to a final state that the user can dismiss. All calls share one Notification and one
 * RemoteViews and repost them under the same id, so each change replaces the earlier entry instead
 * of adding a new one.
 */
package com.duowan.ipretend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;

/**
 * 版本升级时的通知栏推送
 *
 */
public class UpdateNotifier {
	private final int NOTIFICATION_ID = 123;
	private Context context;
	private Notification notification;
	private RemoteViews remoteView;
	private NotificationManager notificationManager;
	
	private File downloadFile;
	
	public UpdateNotifier(Context ctx, File downloadFile){
		this.context = ctx;
		this.downloadFile = downloadFile;
		initNotification();
	}
	
	private void initNotification(){
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.mipmap.app_logo;
		notification.tickerText = context.getString(R.string.activity_setting_download_begin);
		// Ongoing plus no-clear keeps the entry from being swiped away while the download runs;
		// done and fail later overwrite these flags.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_item);
		remoteView.setTextViewText(R.id.notificationTitle, context.getString(R.string.activity_setting_download_ing));
		remoteView.setTextViewText(R.id.notificationPercent, "0%");
		remoteView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		notification.contentView = remoteView;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public void progress(int percent){
		remoteView.setTextViewText(R.id.notificationPercent, percent + "%");
		remoteView.setProgressBar(R.id.notificationProgress, 100, percent, false);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public void done(){
		Uri downLoadUri = Uri.fromFile(downloadFile);
		Intent openApkIntent = new Intent(Intent.ACTION_VIEW);
		openApkIntent.setDataAndType(downLoadUri,"application/vnd.android.package-archive");
		PendingIntent openAPK = PendingIntent.getActivity(context, 0, openApkIntent, 0);
		try {
			// Sends the install intent right away, so the installer opens as soon as the download
			// ends; the same intent is also kept as the tap action below.
			openAPK.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		notification.contentIntent = openAPK;
		remoteView.setTextViewText(R.id.notificationTitle, context.getString(R.string.activity_setting_download_success));
		remoteView.setTextViewText(R.id.notificationPercent, "100%");
		remoteView.setProgressBar(R.id.notificationProgress, 100, 100, false);
		// Plain assignment, not |=, drops the ongoing and no-clear bits, so the finished entry can
		// be dismissed and is removed when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public void fail(){
		remoteView.setTextViewText(R.id.notificationTitle, context.getString(R.string.activity_setting_download_fail));
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
