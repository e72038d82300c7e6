/*
 * Full-screen preview of one photo or video file, whose path and type arrive as intent extras,
 * with a panel fragment laid over it. The panel starts as PreviewFragment and toShare swaps in
 * ShareFragment; back presses, activity results, new intents and Weibo responses all go to
 * whichever fragment holds the panel. For video, onPause saves the position and paused state, and
 * the player listener reapplies them when playback starts again.
 */
package com.duowan.ipretend;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.ipretend.fragment.PreviewFragment;
import com.duowan.ipretend.fragment.ShareFragment;
import com.duowan.pretendbaselibrary.LogPrint;
import com.duowan.pretendbaselibrary.PretendBaseActivity;
import com.duowan.pretendbaselibrary.util.BitmapUtil;
import com.duowan.pretendbaselibrary.util.MediaUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.zalsaza.player.widget.MediaPlayerListener;
import com.zalsaza.player.widget.VideoView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewShareActivity extends PretendBaseActivity implements IWeiboHandler.Response {
	/**
	 * Values for EXTRA_TYPE; any other value shows no preview at all.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	public static final String EXTRA_TYPE = "extra.TYPE";
	public static final String EXTRA_FILE_PATH = "extra.FILE_PATH";

	private String path;
	private int type;
	private VideoView videoView;
	private ImageView playBtn;
	/**
	 * Playback position saved in onPause and sought back to on the next start, if the video was
	 * playing then.
	 */
	private int currentPosition;
	private boolean isVideoPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogPrint.debug("onCreate");
		setContentView(R.layout.activity_preview_share);
		// initView adds the panel first; initData then puts the preview views at index 0 of the
		// root, beneath its other children.
		initView();
		initData();
	}

	/**
	 * Pauses any video and hides its button, registers the file with the gallery, fades a shadow
	 * in to 0.7 alpha over 400 ms and holds it there, then replaces the panel with a ShareFragment
	 * given the same extras, type and path.
	 */
	public void toShare() {
		if (videoView != null) {
			videoView.pause();
			playBtn.setVisibility(View.GONE);
		}
		// Any type other than TYPE_PHOTO is registered as a video.
		if (type == TYPE_PHOTO) {
			MediaUtil.addImageToGallery(path, this);
		} else {
			MediaUtil.addVideoToGallery(path, this);
		}
		AlphaAnimation aa = new AlphaAnimation(0.0f, 0.7f);
		aa.setDuration(400);
		aa.setFillAfter(true);
		View shadow = findView(R.id.activity_preview_share_shadow_v);
		shadow.startAnimation(aa);
		shadow.setVisibility(View.VISIBLE);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in,
				android.R.animator.fade_out);
		ShareFragment sf = new ShareFragment();
		sf.setArguments(getIntent().getExtras());
		ft.replace(R.id.activity_preview_panel_fl, sf).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the current panel fragment.
		getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl).onActivityResult(requestCode, resultCode, data);
	}

	/** Weibo answers a share by opening this activity again; the share panel takes the answer. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Fragment f = getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl);
		if (f instanceof ShareFragment) {
			((ShareFragment) f).onNewIntent(intent);
		}
	}

	@Override
	public void onResponse(BaseResponse response) {
		Fragment f = getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl);
		if (f instanceof ShareFragment) {
			((ShareFragment) f).onResponse(response);
		}
	}

	@Override
	public void onBackPressed() {
		// The preview panel asks before leaving; finishing first would drop its dialog.
		Fragment f = getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl);
		if (f != null && f instanceof PreviewFragment) {
			((PreviewFragment) f).askClose();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void initView() {
		// After recreation the fragment manager restores the panel itself, so a fragment is added
		// only when none is there; otherwise a second PreviewFragment would stack up.
		if (getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl) == null)
			getFragmentManager().beginTransaction().add(R.id.activity_preview_panel_fl, new PreviewFragment()).commit();
	}

	private void initImagePreview() {
		ImageView img = new ImageView(this);
		// Index 0 puts the image under the root's other children, filling the whole root.
		img.setImageBitmap(BitmapUtil.getSafeBitmap(path));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup) findView(R.id.activity_preview_share_root)).addView(img, 0, lp);
		new PhotoViewAttacher(img);//图片缩放支持
	}

	/**
	 * Adds the centered video at index 0 and a centered play button at index 1 above it; the
	 * button starts hidden and is shown on completion, on a tap on the video, or when a paused
	 * video is restored.
	 */
	private void initVideoPreview() {
		videoView = new VideoView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		((ViewGroup) findView(R.id.activity_preview_share_root)).addView(videoView, 0, lp);
		playBtn = new ImageView(this);
		playBtn.setImageResource(R.mipmap.icon_preview_playback);
		playBtn.setVisibility(View.GONE);
		playBtn.setClickable(true);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.start();
				playBtn.setVisibility(View.GONE);
			}
		});
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		((ViewGroup) findView(R.id.activity_preview_share_root)).addView(playBtn, 1, lp);
		videoView.setMediaPlayerListener(new MediaPlayerListener() {
			@Override
			public void notify(Message message) {
				// Completion shows the play button. On a start, a video that was paused before
				// onPause is paused again after 150 ms. The button stays hidden while the share
				// panel is shown. Otherwise playback resumes at the saved position.
				if (message.what == VideoView.MSG_COMPLETED) {
					playBtn.setVisibility(View.VISIBLE);
				} else if (message.what == VideoView.MSG_STARTED) {
					if (isVideoPaused) {
						try {
							Thread.sleep(150L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						videoView.pause();
						if (getFragmentManager().findFragmentById(R.id.activity_preview_panel_fl) instanceof ShareFragment)
							playBtn.setVisibility(View.GONE);
						else
							playBtn.setVisibility(View.VISIBLE);
					} else if (currentPosition > 0) {
						videoView.seekTo(currentPosition);
					}
				}
			}
		});
		// Tapping the video pauses it and shows the play button, whose tap calls start again.
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.pause();
				playBtn.setVisibility(View.VISIBLE);
			}
		});
		// The path is set last, so both listeners are in place before loading begins.
		videoView.setVideoPath(path);
	}

	@Override
	protected void initData() {
		path = getIntent().getStringExtra(EXTRA_FILE_PATH);
		// A missing type reads as -1, so neither preview is built and the screen shows only the
		// panel.
		type = getIntent().getIntExtra(EXTRA_TYPE, -1);
		if (type == TYPE_PHOTO) {
			initImagePreview();
		} else if (type == TYPE_VIDEO) {
			initVideoPreview();
		}
	}


	@Override
	protected void initListener() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		//记录播放位置和暂停状态
		if (videoView != null) {
			currentPosition = videoView.getCurrentPosition();
			// isVideoPaused is what the listener checks on the next MSG_STARTED; a video that was
			// playing at pause time is instead resumed at currentPosition.
			isVideoPaused = !videoView.isPlaying();
		}
	}
}
