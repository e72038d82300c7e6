/*
 * Fetches a JSON version record from a URL and offers an update dialog when its newVersion is
 * higher than the installed versionCode. Accepting downloads the APK with OkHttp into the app's
 * temp dir and mirrors progress in an UpdateNotifier. The installer opens only if the file's
 * package name and signatures match the running app. Network callbacks run off the UI thread: the
 * check result comes back through a Handler, and network failures become toasts via runOnUiThread.
 */
package com.duowan.ipretend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.duowan.pretendbaselibrary.util.ToastUtil;
import com.duowan.pretendbaselibrary.view.PretendAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater {
	private Activity activity;
	private String checkUpdateUrl;
	
	public Updater(Activity activity, String url){
		this.activity = activity;
		this.checkUpdateUrl = url;
	}
	
	public void checkUpdate(){
		Request request = new Request.Builder().url(checkUpdateUrl).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp calls back on its own thread, and a toast needs the UI thread's looper.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.shortToast(activity, R.string.activity_setting_get_update_info_fail);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Non-2xx responses are closed and dropped without any message.
				if(response.isSuccessful()){
					String jsonStr = response.body().string();
					// Handing the JSON to the handler moves parsing and the dialog off the OkHttp
					// thread.
					handler.sendMessage(handler.obtainMessage(0, jsonStr));
				}else{
					response.close();
				}
			}
		});
		
	}
	
	/**
	 * Created with no looper argument while the Updater is being constructed, so it binds to that
	 * thread's looper; the constructing thread must have one.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isShouldUpdate((String)msg.obj);
		};
	};
	
	private void isShouldUpdate(String jsonStr) {
		// The response can arrive after the screen has closed; no dialog is shown for a finishing
		// or missing activity.
		if(activity == null || activity.isFinishing()){
			return;
		}
		
		try {
			JSONObject newVInfo = new JSONObject(jsonStr);
			// A missing or non-integer newVersion throws, and the catch below drops the update
			// silently; an equal or lower value also shows nothing.
			int onlineVersion = newVInfo.getInt("newVersion");
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int localVersion = pInfo.versionCode;
            if(onlineVersion > localVersion){
            	showUpdateDialog(newVInfo);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showUpdateDialog(JSONObject newVInfo) throws JSONException {
		String newVersionName = newVInfo.getString("versionName");
		final String url = newVInfo.getString("downLoadUrl");
		new PretendAlertDialog(activity).setTitle(R.string.activity_setting_update_dialog_title)
			.setMessage(activity.getString(R.string.activity_setting_update_dialog_content, newVersionName))
			.setLeftBtnText(R.string.cancel)
			.setRightBtnText(R.string.sure)
			.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the right button starts the download.
					if(which == PretendAlertDialog.BTN_RIGHT){
						Updater.this.download(url);
					}
				}
			}).show();
	}
	
	private void download(final String url){
		Request request = new Request.Builder().url(url).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp calls back on its own thread, and a toast needs the UI thread's looper.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.shortToast(activity, R.string.activity_setting_download_update_fail);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(response.isSuccessful()){
					File f = new File(AppCacheUtil.getInstance().getTempDir(), activity.getString(R.string.apk_name));
					String totalStr = response.header("Content-Length", "0");
					InputStream is = response.body().byteStream();
					try{
						// The body stream is handed over unread; in the cached-file case
						// writeAndNotify never reads it, and the finally block closes it either
						// way.
						writeAndNotify(Long.parseLong(totalStr), is, f);
					}finally{
						response.body().close();
						if (is != null) {
							is.close();
						}
					}
				}else{
					response.close();
				}
			}
		});
	}
	
	/**
	 * Runs on the OkHttp callback thread and blocks it for the whole download. It writes into
	 * file, replacing any earlier copy, then reports done or fail through a notifier created here;
	 * a read or write exception also ends in fail.
	 */
	private void writeAndNotify(long total, InputStream is, File file) throws IOException{
		UpdateNotifier notifier = new UpdateNotifier(activity, file);
		//如果已经这个下载好了的apk则不用再下载了
		if(file.exists() && file.isFile() && file.length() == total && hasSameSignature(file)){
			notifier.done();
		}else{
			OutputStream os = new FileOutputStream(file);
			byte[] buff = new byte[5 * 1024];
			try{
				int len;
				long current = 0l;
				int curProg = 0;
				int prog;
				while((len = is.read(buff)) > 0){
					os.write(buff, 0, len);
					current = current + len;
					// For example, 2,560 of 10,240 bytes gives 25. Without a length no progress shows.
					prog = total > 0 ? (int)(1f * current / total * 100) : 0;
					// Only a rising whole percent reposts the notification, so the notifier is
					// updated at most about 100 times however many 5 KB chunks arrive.
					if(prog > curProg){
						notifier.progress(prog);
						curProg = prog;
					}
				}
				os.flush();
				// Checked after flushing, so the package parser reads the complete file; a
				// mismatched APK is deleted rather than kept for the cached-file shortcut.
				if(hasSameSignature(file)){
					notifier.done();
				}else{
					file.delete();
					notifier.fail();
				}
			}catch(Exception e){
				e.printStackTrace();
				notifier.fail();
			}finally{
				if(os != null){
					os.close();
				}
			}
		}
	}
	
	/**
	 * True only when the APK's package name equals this app's and its signature array equals the
	 * installed one element by element, in order; an unparsable archive or one with no signatures
	 * gives false.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0){
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			return activity.getPackageName().equals(archiveInfo.packageName)
					&& Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
