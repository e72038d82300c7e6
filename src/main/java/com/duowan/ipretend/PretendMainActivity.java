/*
 * Drives a camera screen that records video or takes photos through a background blend filter. A
 * double tap picks a color on the preview to remove, and a chosen wallpaper image or video is
 * blended into the picture. onCreate sets up views, the recorder and listeners. onClick handles
 * the buttons, and the wallpaper pick layout reports taps and long touches through the
 * OnLayoutTouchListener callbacks. Video is kept as a list of MediaFragment files, one per start
 * or resume, which stopRecord joins through concatVideoFragments and passes to the preview screen,
 * while a Handler ticks every second to show the summed duration.
 */
package com.duowan.ipretend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.JZ.ResourceItem;
import com.duowan.JZ.ResourceRsp;
import com.duowan.ipretend.adapter.RecordFilterAdapter;
import com.duowan.ipretend.downloader.FileDownloader;
import com.duowan.ipretend.downloader.FileDownloadingListener;
import com.duowan.ipretend.protocol.ProGetResource;
import com.duowan.ipretend.view.DoubleClickGuideView;
import com.duowan.ipretend.view.PretendWallpaperPickLayout;
import com.duowan.ipretend.view.RecordTypeSwitchView;
import com.duowan.ipretend.view.VerticalSeekBar;
import com.duowan.pretendbaselibrary.LogPrint;
import com.duowan.pretendbaselibrary.Method;
import com.duowan.pretendbaselibrary.PretendBaseActivity;
import com.duowan.pretendbaselibrary.util.MediaUtil;
import com.duowan.pretendbaselibrary.util.SharedPreferencesUtil;
import com.duowan.pretendbaselibrary.util.TypedValueUtil;
import com.duowan.pretendbaselibrary.view.HorizontalListView;
import com.duowan.protocol.HttpCore;
import com.duowan.protocol.WupCallback;
import com.duowan.protocol.WupMaster;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnTouch;
import com.zalsaza.mediarecord2.MediaInfo;
import com.zalsaza.mediarecord2.MediaProbe;
import com.zalsaza.mediarecord2.OnRecordDataListener;
import com.zalsaza.mediarecord2.VideoGLSurfaceView;
import com.zalsaza.mediarecord2.VideoRecord2;
import com.zalsaza.mediarecord2.VideoRecordException;
import com.zalsaza.mediarecord2.VideoUtils;
import com.zalsaza.player.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageBackgroundBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBgMovieBlendFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Serves as click listener for its buttons and as touch listener of the wallpaper pick layout;
 * recorder and screen state lives in the fields below.
 */
public class PretendMainActivity extends PretendBaseActivity implements View.OnClickListener, PretendWallpaperPickLayout.OnLayoutTouchListener {

	/**
	 * Used both as the MIME type of the gallery pick intent and as the data type of the crop
	 * intent.
	 */
	private static final String IMAGE_UNSPECIFIED = "image/*;video/*";
	/**
	 * onActivityResult tells these apart: a pick leads to a crop, and a crop result is applied as
	 * the wallpaper.
	 */
	private static final int REQUEST_CODE_PICK_PHOTO = 1;
	private static final int REQUEST_CODE_CROP_PICTURE = 2;

	/**
	 * Both are loaded from one shared preference in initData. The first is set by the first color
	 * selection by double tap, the second by the first clearing. isButtonEnable needs both.
	 */
	private boolean mFinishSelectColorDoubleClickGuide = false;
	private boolean mFinishClearColorDoubleClickGuide = false;

	/**
	 * Until this is true, onItemClick ignores taps on wallpaper items.
	 */
	private boolean mFinishLongClickGuide = false;
	/**
	 * mIsRecordComplete is true only while stopRecord runs, and it makes preview touches and
	 * guarded buttons inert.
	 */
	private boolean mIsRecording = false;
	private boolean mIsRecordComplete = false;
	private boolean mEnableOperate = true;
	private boolean mIsSwitchingCamera = false;
	private boolean mIsFlashOn = false;
	private boolean mHasSelectColor = false;
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * 1 records video and 0 takes a photo; the type switch listener updates it.
	 */
	private int mRecordType = 1;

	/**
	 * Target file of the crop activity, kept from startPictureZoom until the crop result arrives.
	 */
	private Uri cropTempUri;

	private View mTopLayout;
	private View mWallpaperPreviewLayout;
	private View mWallpaperLoadProg;
	private View mBtnSetting;
	private View mBtnSwapCamera;
	private View mBtnFilter;
	private View mBtnFilterHandle;
	private View mRecordBottomLayout;

	private VerticalSeekBar mPrecisionSeekBar;
	private HorizontalListView mFilterHlv;
	private SimpleDraweeView mWallpaperPreviewSdv;
	private SimpleDraweeView mCurrTinyWallpaperPreview;

	private ImageView mBtnStart;
	private ImageView mBtnRecordPauseContinue;
	private ImageView mBtnFlashlight;

	private TextView mRecordDurationTv;

	private VideoGLSurfaceView mPreviewGlSv;
	private VideoRecord2 mVideoRecord;

	/**
	 * The image filter is created in initMediaRecorder with a default bitmap, and the movie filter
	 * is first created by setWallpaperRes. The one last passed to setFilter is active.
	 */
	private GPUImageBackgroundBlendFilter mBgImageBlendFilter = null;
	private GPUImageBgMovieBlendFilter mBgMovieFilter = null;
	private PretendWallpaperPickLayout mWallpaperPickLayout;
	private RecordFilterAdapter mFilterAdapter;
	private RecordTypeSwitchView mRecordTypeSelectView;
	/**
	 * startRecord sets this and appends it to the list in one step, so while recording it is the
	 * list's last element.
	 */
	private MediaFragment mCurrMediaFragment;
	private ArrayList<MediaFragment> mMediaFragmentList;

	private VideoView mWallpaperVideoPreview; // 壁纸预览
	private DoubleClickGuideView mDoubleClickGuideView;

	private static final int MSG_UPDATE_RECORD_DURATION = 0;
	/**
	 * Built with the no-argument constructor on the activity's thread, so ticks run on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPDATE_RECORD_DURATION) {
				// Example: 3725 s gives hours 1, minutes 2, seconds 5 and the text 01:02:05.
				int duration = getRecordDuration();
				int secs = duration % 60;
				int mins = (duration % 3600) / 60;
				int hours = duration / 3600;

				// Each part is zero-padded to two digits; hours above 99 simply print wider.
				String secsText = secs < 10 ? "0" + secs : String.valueOf(secs);
				String minsText = mins < 10 ? "0" + mins : String.valueOf(mins);
				String hourText = hours < 10 ? "0" + hours : String.valueOf(hours);
				String durationText = String.format("%s:%s:%s", hourText, minsText, secsText);

				mRecordDurationTv.setText(durationText);

				// The message re-posts itself every second. The loop stops only when pauseRecord
				// or stopRecord calls removeCallbacksAndMessages(null).
				this.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_DURATION, 1000);
			}
		}

		// Sums the whole seconds of each finished fragment and the seconds elapsed in the current
		// one. Each part is truncated on its own: fragments of 12.9 s and 30.5 s plus 5.2 s live
		// give 12 + 30 + 5 = 47.
		private int getRecordDuration() {
			int duration = 0;
			// size() - 1 skips the last fragment, the current one, whose endTime is not set yet.
			for (int i = 0; i < mMediaFragmentList.size() - 1; i++) {
				MediaFragment mf = mMediaFragmentList.get(i);
				duration += (int) ((mf.endTime - mf.startTime) / 1000);
			}
			duration += (int) ((System.currentTimeMillis() - mCurrMediaFragment.startTime) / 1000);
			return duration;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pretend_main);

		// initData and initListener use the views that initView looks up, so this order must hold.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogPrint.debug("onResume");
		// Restarts the guide animation that onPause stopped.
		initDoubleClickGuideAnim();
		if (mVideoRecord != null) {
			try {
				// Reopens the recorder after releaseAll in onPause; a failure is only logged.
				mVideoRecord.onResume();
			} catch (VideoRecordException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogPrint.debug("onPause");
		if (mVideoRecord != null) {
			// A running take is closed as a fragment first, so its file and endTime survive the
			// release of the camera.
			if (mVideoRecord.getRecordState()) {
				pauseRecord();
			}
			mVideoRecord.releaseAll();
		}
		mDoubleClickGuideView.stopAnimate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogPrint.debug("onActivityResult");
		// Cancelled results and results without data are ignored for both request codes.
		if (Activity.RESULT_OK == resultCode && data != null) {
			if (requestCode == REQUEST_CODE_PICK_PHOTO) {
				Uri uri = data.getData();
				if (uri != null) {
					// Only a URI that resolves to a file path goes on to cropping; others are
					// dropped without a message.
					String picPath = MediaUtil.getPathFromUri(PretendMainActivity.this, uri);
					if (!TextUtils.isEmpty(picPath)) {
						// The crop output is named by the current time in the app temp dir, so
						// each pick writes its own file.
						File cropTempFile = new File(AppCacheUtil.getInstance().getTempDir(), String.valueOf(System.currentTimeMillis()) + ".png");
						cropTempUri = Uri.fromFile(cropTempFile);

						startPictureZoom(Uri.fromFile(new File(picPath)), cropTempUri);
					}
				}
			} else if (requestCode == REQUEST_CODE_CROP_PICTURE) {
				Bundle extras = data.getExtras();
				// With extras the image is read from the file given as EXTRA_OUTPUT. Otherwise the
				// result URI's path is applied and the small preview button is left as it was.
				if (extras != null) {
					if (cropTempUri != null) {
						setWallpaperRes(PretendWallpaperPickLayout.WALLPAPER_TYPE_IMG, cropTempUri.getPath());
						mCurrTinyWallpaperPreview.setImageURI(cropTempUri);
					}
				} else {
					if (data.getData() != null && data.getData().getPath() != null) {
						String path = data.getData().getPath();
						setWallpaperRes(PretendWallpaperPickLayout.WALLPAPER_TYPE_IMG, path);
					}
				}
			}
		}
	}

	@Override
	protected void initView() {
		mBtnStart = findView(R.id.btn_start);
		mBtnFilter = findView(R.id.btn_filter);
		mFilterHlv = findView(R.id.filter_hlv);
		mTopLayout = findView(R.id.record_top_layout);
		mBtnSetting = findView(R.id.btn_setting);
		mPreviewGlSv = findView(R.id.video_gl_surfaceview);
		mBtnSwapCamera = findView(R.id.btn_camera_swap);
		mBtnFlashlight = findView(R.id.btn_flashlight);
		mBtnFilterHandle = findView(R.id.btn_filter_pick_handle);
		mPrecisionSeekBar = findView(R.id.precision_seekbar);
		mDoubleClickGuideView = findView(R.id.double_click_guide);
		mRecordTypeSelectView = findView(R.id.record_type_select);
		mBtnRecordPauseContinue = findView(R.id.btn_video_pause_continue);
		mCurrTinyWallpaperPreview = findView(R.id.btn_change_wallpaper);
		mRecordDurationTv = findView(R.id.record_duration_tv);
		mWallpaperPickLayout = findView(R.id.wallpaper_pick_layout);
		mRecordBottomLayout = findView(R.id.record_bottom_layout);
		mWallpaperPreviewSdv = findView(R.id.wallpaper_preview_sdv);
		mWallpaperLoadProg = findView(R.id.wallpaper_load_prog);
		mWallpaperVideoPreview = findView(R.id.wallpaper_preview_vv);
		mWallpaperPreviewLayout = findView(R.id.wallpaper_preview_layout);

	}

	@Override
	protected void initData() {
		// The request is asynchronous; its callback fills the pick layout when a response arrives.
		getWallpaperResource(); // 获取壁纸资源
		// Must run before any use of mVideoRecord; on failure it finishes the activity.
		initMediaRecorder();
		mMediaFragmentList = new ArrayList<>();

		mFilterHlv.setAdapter(mFilterAdapter = new RecordFilterAdapter(this));

		// Type id 1 records video and 0 takes a photo, matching the mRecordType checks in onClick.
		// The view takes the position to select: position 0 holds type 1, the default mRecordType.
		mRecordTypeSelectView.setRecordType(new String[] { "视频", "照片" }, // label
				new int[] { 1, 0 }, // typeIdArray
				0); // select index

		// Both double-click flags come from one key, which is written only when a color is
		// cleared.
		mFinishLongClickGuide = SharedPreferencesUtil.getInstance(this).get(R.string.pref_key_had_finish_long_click_guide, false);
		mFinishSelectColorDoubleClickGuide = mFinishClearColorDoubleClickGuide = SharedPreferencesUtil.getInstance(this).get(R.string.pref_key_had_finish_double_click_guide, false);

		mWallpaperPickLayout.setFinishLongClickGuide(mFinishLongClickGuide);
	}

	@Override
	protected void initListener() {
		mBtnFlashlight.setOnClickListener(this);
		mBtnFilterHandle.setOnClickListener(this);
		mBtnFilter.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBtnStart.setOnClickListener(this);
		mBtnSwapCamera.setOnClickListener(this);
		mBtnRecordPauseContinue.setOnClickListener(this);
		mCurrTinyWallpaperPreview.setOnClickListener(this);
		mWallpaperPickLayout.setTouchListener(this);

		mFilterHlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mFilterAdapter.setSelectedIndex(position);
			}
		});

		mWallpaperPickLayout.setOnLayoutCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBottomWallpaperResLayout();
			}
		});

		// Gets a type id from the array set in initData and swaps the start button icon to match;
		// an id other than 0 or 1 would only change mRecordType.
		mRecordTypeSelectView.setOnTypeSwitchListener(new Method.Func1<Integer, Void>() {
			@Override
			public Void invoke(Integer integer) {
				mRecordType = integer;

				if (integer == 0) {
					mBtnStart.setImageResource(R.drawable.icon_btn_picture_capture_selector);
				} else if (integer == 1) {
					mBtnStart.setImageResource(R.drawable.icon_btn_start_record_selector);
				}
				return null;
			}
		});

		mPrecisionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mBgImageBlendFilter != null) {
					// Progress is divided by 100 to give the mix weight, e.g. 35 gives 0.35. Only
					// the image filter receives it, not the movie filter.
					mBgImageBlendFilter.setMixWeight(progress / 100.0f);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	private void initMediaRecorder() {
		// VideoRecord2 reads these keys: 720x1280 output at 10 fps and 600000 bps, a fixed
		// 1080x1920 preview, and the current camera id.
		Bundle mbundle = new Bundle();
		mbundle.putInt("cameraId", mCameraId);
		mbundle.putInt("video_bitrate", 600000);
		mbundle.putInt("video_width", 720);
		mbundle.putInt("video_height", 1280);
		mbundle.putInt("frame_rate", 10);
		mbundle.putInt("video_crf", 12);
		mbundle.putInt("focus_mode", 0);
		mbundle.putInt("video_preview_width", 1080);
		mbundle.putInt("video_preview_height", 1920);
		mbundle.putBoolean("auto_preview_size", false);

		try {
			mVideoRecord = new VideoRecord2(this, mPreviewGlSv, mbundle);
			mBgImageBlendFilter = new GPUImageBackgroundBlendFilter();

			// 加载默认的背景图片
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.default_bg);
			// The default background keeps the blend filter supplied before any wallpaper is
			// chosen.
			mBgImageBlendFilter.setBitmap(bm);

			mVideoRecord.setFilter(mBgImageBlendFilter);
			mVideoRecord.setOnInfoErrorListener(new MediaRecordOnInfoError() {
				@Override
				public void onInfoError(int what, String msg) {
					LogPrint.debug("what: " + what + "; msg: " + msg);
				}
			});

			mVideoRecord.setOnVideoRecordTouchListener(new VideoRecordOnTouch() {
				@Override
				public void onMyTouch(int what, int x, int y, int extra1) {
					// Touches are ignored while stopRecord runs.
					if (!mIsRecordComplete) {
						// Any touch on the preview closes the wallpaper picker and brings back the
						// bottom controls.
						if (what == MotionEvent.ACTION_DOWN) {
							hideBottomWallpaperResLayout();
						}

						if (what == VideoRecord2.DOUBLE_EVENT) {
							// Colors can be toggled only before the first fragment exists. Once
							// one exists, even while paused, a toast is shown instead.
							if (!mIsRecording && !hadRecord()) {
								if (mHasSelectColor) {
									// Clearing completes the second guide and stores the
									// preference that restores both flags on the next launch.
									mFinishClearColorDoubleClickGuide = true;
									SharedPreferencesUtil.getInstance(PretendMainActivity.this).put(R.string.pref_key_had_finish_double_click_guide, true);
									mVideoRecord.clearColorToRemove();
									mPrecisionSeekBar.setVisibility(View.GONE);
								} else {
									mFinishSelectColorDoubleClickGuide = true;

									// Converts view pixels to fractions of the surface size, e.g.
									// a tap at x 540 on a 1080 px wide view gives 0.5.
									float imageX = x * 1.0f / mPreviewGlSv.getWidth();
									float imageY = y * 1.0f / mPreviewGlSv.getHeight();
									mVideoRecord.setColorToRemove(imageX, imageY);

									// The precision bar is shown only while a color is selected.
									mPrecisionSeekBar.setVisibility(View.VISIBLE);
								}
								// Flipped so that the next double tap does the opposite action.
								mHasSelectColor = !mHasSelectColor;

								initDoubleClickGuideAnim();
							} else {
								showToast(R.string.cannot_change_color_during_recording_tips);
							}
						}
					}

				}
			});

			// 初始化闪光灯按钮
			initFlashButton();

			// 检查镜头
			if (!VideoRecord2.isCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				// Without a front camera the swap button is removed from the layout.
				mBtnSwapCamera.setVisibility(View.GONE);
			} else {
				mBtnSwapCamera.setVisibility(View.VISIBLE);
			}
		} catch (VideoRecordException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "摄像头打开失败!", Toast.LENGTH_LONG).show();
			// Nothing else on this screen works without a recorder, so the activity closes.
			finish();
		}
	}

	/**
	 * An animated guide shows until the matching step has been done once, and a static tip shows
	 * after that. The select guide comes first, and the clear guide only while a color is
	 * selected.
	 */
	private void initDoubleClickGuideAnim() {
		if (!mFinishSelectColorDoubleClickGuide) {
			mDoubleClickGuideView.showSelectColorGuide();
		} else if (mHasSelectColor) {
			if (!mFinishClearColorDoubleClickGuide) {
				mDoubleClickGuideView.showClearColorGuide();
			} else {
				mDoubleClickGuideView.showClearColorTips();
			}
		} else {
			mDoubleClickGuideView.showSelectColorTips();
		}
	}

	/**
	 * Any fragment, even one that is paused, counts as a recording in progress.
	 */
	private boolean hadRecord() {
		return mMediaFragmentList.size() > 0;
	}

	private void showToast(int resId) {
		Toast toast = Toast.makeText(PretendMainActivity.this, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void switchCameraIfDifferent(int cameraId) {
		// Returns early if the camera is already the one asked for, a switch is running, or there
		// is no recorder.
		if (mCameraId == cameraId || mIsSwitchingCamera || mVideoRecord == null) {
			return;
		}
		mIsSwitchingCamera = true;
		// mCameraId is updated before the switch, so it holds the requested id even if
		// switchCamera throws.
		mCameraId = cameraId;
		// 切换镜头
		try {
			mVideoRecord.switchCamera(mCameraId);
		} catch (VideoRecordException e) {
			e.printStackTrace();
		}
		initFlashButton();
		mIsSwitchingCamera = false;
	}

	private void initFlashButton() {
		// The flash button is offered only for the back camera.
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
			mBtnFlashlight.setVisibility(View.VISIBLE);
		} else {
			mBtnFlashlight.setVisibility(View.GONE);
		}
	}

	private void getWallpaperResource() {
		final ProGetResource proGetResource = new ProGetResource();
		// postPacket fills proGetResource and then calls back. A null or empty set leaves the
		// layout as it was.
		WupMaster.postPacket(new WupCallback() {
			@Override
			public void onResponse(WupCallback.WupCode code) {
				LogPrint.debug("onResponse");
				ResourceRsp rsp = proGetResource.getHandleResult();

				if (rsp != null && rsp.vSet != null && rsp.vSet.size() > 0) {
					mWallpaperPickLayout.setWallpaperResource(rsp.vSet);
				}
			}
		}, proGetResource);
	}

	/**
	 * Restores the bottom controls that opening the picker hid.
	 */
	private void hideBottomWallpaperResLayout() {
		mWallpaperPickLayout.setVisibility(View.GONE);
		mRecordBottomLayout.setVisibility(View.VISIBLE);
		mRecordTypeSelectView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(ResourceItem res, int position, String wallpaperPath) {
		if (mFinishLongClickGuide) {
			// Position 0 is the custom slot. It starts the pick and crop chain that
			// onActivityResult finishes.
			if (position == 0) { // 点击了自定义
				Intent intent = new Intent();
				intent.setType(IMAGE_UNSPECIFIED);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
			} else {
				// 先检查文件是否存在，如果不存在，就进行下载
				File file = new File(wallpaperPath);
				if (file != null && res != null) {
					// A file already on disk is applied at once. Otherwise the layout downloads
					// it, and this tap does not apply it.
					if (file.exists()) {
						hideBottomWallpaperResLayout();
						mCurrTinyWallpaperPreview.setImageURI(Uri.parse(res.sTinyUrl));
						mWallpaperPickLayout.setCurrSelected(position);
						setWallpaperRes(res.iType, wallpaperPath);
					} else {
						// 开始下载
						LogPrint.debug("start downlaod " + position);
						// Without a network, only a toast is shown.
						if (HttpCore.getInstance().isNetworkActive()) {
							mWallpaperPickLayout.downloadWallpaperResource(position);
						} else {
							showToast(R.string.network_disconnect_tips);
						}
					}

				}
			}
		}
	}

	@Override
	public void onItemLongTouch(final ResourceItem res, int position, String wallpaperPath) {
		// The first long touch ends the guide for good, in memory, in the layout and in
		// preferences.
		mFinishLongClickGuide = true;
		mWallpaperPickLayout.setFinishLongClickGuide(true);
		SharedPreferencesUtil.getInstance(this).put(R.string.pref_key_had_finish_long_click_guide, true);

		mWallpaperPickLayout.hideLongClickGuideView();

		LogPrint.debug("onItemLongTouch" + position);
		final File file = new File(wallpaperPath);
		if (file != null && res != null) {
			// The preview layout stays visible until onItemReleaseLongTouch hides it.
			mWallpaperPreviewLayout.setVisibility(View.VISIBLE);
			if (file.exists()) {
				if (res.iType == PretendWallpaperPickLayout.WALLPAPER_TYPE_IMG) {
					mWallpaperPreviewSdv.setVisibility(View.VISIBLE);
					mWallpaperVideoPreview.setVisibility(View.GONE);
					mWallpaperLoadProg.setVisibility(View.GONE);
					mWallpaperPreviewSdv.setImageURI(Uri.fromFile(file));
				} else {
					mWallpaperVideoPreview.setVisibility(View.VISIBLE);
					// setZOrderOnTop puts the video surface above the camera's GL surface;
					// onItemReleaseLongTouch resets it.
					mWallpaperVideoPreview.setZOrderOnTop(true);
					mWallpaperLoadProg.setVisibility(View.GONE);
					mWallpaperPreviewSdv.setVisibility(View.GONE);
					mWallpaperVideoPreview.setVideoPath(wallpaperPath);
				}
			} else {
				// The load bar starts 250 dp tall and shrinks as the download progresses.
				int maxH = TypedValueUtil.dpToPx(250, getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mWallpaperLoadProg.getLayoutParams();
				rlp.height = maxH;
				mWallpaperLoadProg.setLayoutParams(rlp);

				mWallpaperLoadProg.setVisibility(View.VISIBLE);
				mWallpaperPreviewSdv.setVisibility(View.VISIBLE);

				mWallpaperPreviewSdv.setImageURI(Uri.parse(res.sTinyUrl));


				// Downloads to the same path that later taps check, so a finished download is
				// found by the next onItemClick.
				FileDownloader.getInstance().downloadFile(res.sUrl, file.getAbsolutePath(), new FileDownloadingListener() {
					@Override
					public void onLoadingStarted(String uri) {
					}

					@Override
					public void onLoadingFailed(String url, String reason) {
						mWallpaperPreviewSdv.setImageResource(R.mipmap.icon_wallpaper_res_download_failed);
						if (!HttpCore.getInstance().isNetworkActive()) {
							PretendMainActivity.this.showToast(R.string.network_disconnect_tips);
						}
					}

					@Override
					public void onLoadingComplete(String uri, String localPath) {
						mWallpaperLoadProg.setVisibility(View.GONE);
						if (res.iType == PretendWallpaperPickLayout.WALLPAPER_TYPE_IMG) {
							mWallpaperPreviewSdv.setImageURI(Uri.fromFile(file));
						} else {
							mWallpaperPreviewSdv.setVisibility(View.GONE);
							// Shown above the camera as for a video already on disk.
							mWallpaperVideoPreview.setVisibility(View.VISIBLE);
							mWallpaperVideoPreview.setZOrderOnTop(true);
							mWallpaperVideoPreview.setVideoPath(localPath);
						}
					}

					@Override
					public void onLoadingProgressUpdate(String url, int progress) {
						int maxH = TypedValueUtil.dpToPx(250, getResources().getDisplayMetrics());
						RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mWallpaperLoadProg.getLayoutParams();
						// The height shrinks linearly. With maxH 750 px and progress 40 it is 750
						// - 30000 / 100 = 450 px, and at 100 it is 0.
						rlp.height = maxH - maxH * progress / 100;
						mWallpaperLoadProg.setLayoutParams(rlp);
					}
				});
			}
		}
	}

	@Override
	public void onItemReleaseLongTouch(int position) {
		LogPrint.debug("onItemReleaseLongTouch " + position);
		// The z-order is reset before hiding, so the video surface no longer sits above the
		// camera.
		mWallpaperVideoPreview.setZOrderOnTop(false);
		mWallpaperVideoPreview.setVisibility(View.GONE);
		mWallpaperPreviewLayout.setVisibility(View.GONE);
		mWallpaperVideoPreview.stopPlayback();

		// Lets the layout refresh this item's download state.
		mWallpaperPickLayout.checkHadDownload(position);
	}

	/**
	 * Both filters are recycled, or created, on every call, whatever the type. WALLPAPER_TYPE_IMG
	 * is a still image and any other type a video. An empty path, or an image that cannot be
	 * decoded, only resets the filters. Landscape sources are rotated 90 degrees to fit the
	 * portrait recording.
	 */
	private void setWallpaperRes(int type, String wallpaperPath) {
		// recycleBitmap frees the previous wallpaper bitmap before a new one is set.
		if (mBgImageBlendFilter != null) {
			mBgImageBlendFilter.recycleBitmap();
		} else {
			mBgImageBlendFilter = new GPUImageBackgroundBlendFilter();
		}

		if (mBgMovieFilter != null) {
			mBgMovieFilter.recycleBitmap();
		} else {
			mBgMovieFilter = new GPUImageBgMovieBlendFilter();
		}

		if (!TextUtils.isEmpty(wallpaperPath)) {
			if (type == PretendWallpaperPickLayout.WALLPAPER_TYPE_IMG) {
				Bitmap bm = BitmapFactory.decodeFile(wallpaperPath);
				if (bm == null) return;
				mBgImageBlendFilter.setBitmap(bm);
				LogPrint.debug("bmWidth: " + bm.getWidth() + "; bmHeight: " + bm.getHeight());
				// Example: a 1920x1080 photo gets ROTATION_90, and a 1080x1920 one stays NORMAL.
				if (bm.getWidth() > bm.getHeight()) {
					mBgImageBlendFilter.setRotation(Rotation.ROTATION_90, false, false);
				} else {
					mBgImageBlendFilter.setRotation(Rotation.NORMAL, false, false);
				}
				mVideoRecord.setFilter(mBgImageBlendFilter);

				// Moves the seek bar to the filter's current weight. If the value changes, this
				// fires onProgressChanged, which writes the same weight back.
				mPrecisionSeekBar.setProgress((int) (mBgImageBlendFilter.getMixWeight() * 100));
			} else {
				// Only the frame size is needed, so the probe is released at once. If no info
				// comes back, the video is treated as portrait.
				MediaProbe probe = new MediaProbe(null);
				MediaInfo info = probe.getMediaInfo(wallpaperPath);
				probe.release();

				if (info != null && info.width > info.height) {
					mBgMovieFilter.setRotation(Rotation.ROTATION_90, false, false);
				} else {
					mBgMovieFilter.setRotation(Rotation.NORMAL, false, false);
				}

				mPrecisionSeekBar.setProgress((int) (mBgMovieFilter.getMixWeight() * 100));

				mBgMovieFilter.setVideoPath(wallpaperPath);
				mVideoRecord.setFilter(mBgMovieFilter);
			}
		}
	}

	/**
	 * The order is: stop the recorder, join the fragments, open the preview, then clear the list.
	 * mIsRecordComplete stays true during this, which blocks touches and buttons, and is reset
	 * afterwards, also when a step fails, so a new recording can begin.
	 */
	private void stopRecord() {
		mIsRecordComplete = true;
		mIsRecording = false;
		// Stops the once-a-second duration updates.
		mHandler.removeCallbacksAndMessages(null);
		mTopLayout.setVisibility(View.VISIBLE);
		mPrecisionSeekBar.setVisibility(View.GONE);
		mRecordTypeSelectView.setVisibility(View.VISIBLE);
		findView(R.id.change_wallpaper_layout).setVisibility(View.VISIBLE);
		mRecordDurationTv.setVisibility(View.GONE);
		mBtnRecordPauseContinue.setVisibility(View.GONE);
		// With no front camera the swap button is only made invisible here, so it keeps its space
		// in the layout.
		if (!VideoRecord2.isCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
			mBtnSwapCamera.setVisibility(View.INVISIBLE);
		} else {
			mBtnSwapCamera.setVisibility(View.VISIBLE);
		}
		if (mVideoRecord != null) {
			try {
				// Closes the current fragment's file before the fragments are read for joining.
				mVideoRecord.stopRecord(true, true);
				// Null if no fragment exists; the list is emptied inside this call.
				String videoPath = concatVideoFragments();
				ActivityNavigation.toPreviewShareActivity(PretendMainActivity.this, PreviewShareActivity.TYPE_VIDEO, videoPath);

				// With the list empty, hadRecord is false and the next start tap begins a fresh
				// recording.
				mMediaFragmentList.clear();
				mIsRecordComplete = false;
				mBtnStart.postDelayed(new Runnable() {
					@Override
					public void run() {

					}
				}, 2000);
			} catch (Exception e) {
				e.printStackTrace();
				mMediaFragmentList.clear();
				mIsRecordComplete = false;
			}
		}
	}

	private void pauseRecord() {
		try {
			// endTime is set only if stopRecord returns normally, and the duration sum reads it
			// for every finished fragment.
			mIsRecording = false;
			mVideoRecord.stopRecord(true, true);
			mHandler.removeCallbacksAndMessages(null);
			mCurrMediaFragment.endTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startRecord() {
		// Each start or resume writes a new file named by the current time; concatVideoFragments
		// joins them later.
		MediaFragment mediaFragment = new MediaFragment();
		mCurrMediaFragment = mediaFragment;
		mediaFragment.mediaFilePath = new File(AppCacheUtil.getInstance().getTempDir(), System.currentTimeMillis() + ".mp4").getAbsolutePath();
		// The fragment is added before the recorder starts, so hadRecord turns true even if
		// startRecord then throws.
		mMediaFragmentList.add(mediaFragment);

		mTopLayout.setVisibility(View.GONE);
		mPrecisionSeekBar.setVisibility(View.GONE);
		mBtnSwapCamera.setVisibility(View.INVISIBLE);
		mRecordTypeSelectView.setVisibility(View.GONE);
		findView(R.id.change_wallpaper_layout).setVisibility(View.GONE);
		mRecordDurationTv.setVisibility(View.VISIBLE);
		mBtnRecordPauseContinue.setVisibility(View.VISIBLE);

		try {
			mVideoRecord.setRecordOutputFile(mediaFragment.mediaFilePath);
			mVideoRecord.startRecord();
			mIsRecording = true;
			// startTime is taken after the recorder starts and stays 0 if it throws.
			mediaFragment.startTime = System.currentTimeMillis();
		} catch (VideoRecordException e) {
			e.printStackTrace();
		}
	}

	private void hideFilterLayout() {
		mFilterHlv.setVisibility(View.GONE);
		mBtnFilterHandle.setVisibility(View.GONE);
		mTopLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	private void showFilterLayout() {
		mFilterHlv.setVisibility(View.VISIBLE);
		mBtnFilterHandle.setVisibility(View.VISIBLE);
		mTopLayout.setBackgroundColor(0xcc000000);
	}

	private boolean isButtonEnable() {
		// Every button in onClick except the filter handle needs this.
		return mFinishSelectColorDoubleClickGuide && mFinishClearColorDoubleClickGuide && !mIsRecordComplete;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mBtnFilter.getId() && isButtonEnable()) {
			if (mFilterHlv.getVisibility() == View.VISIBLE) {
				hideFilterLayout();
			} else {
				showFilterLayout();
			}
		} else if (v.getId() == mBtnFilterHandle.getId()) {
			hideFilterLayout();
		} else if (v.getId() == mBtnRecordPauseContinue.getId() && isButtonEnable()) {
			// Blocks repeated taps on the button for 1.5 s.
			disableViewDuration(mBtnRecordPauseContinue, 1500);
			// The recorder's own state, not mIsRecording, decides whether this tap pauses or
			// resumes.
			if (mVideoRecord.getRecordState()) {
				mBtnRecordPauseContinue.setImageResource(R.mipmap.icon_btn_video_record_continue);

				pauseRecord();
			} else {
				mBtnRecordPauseContinue.setImageResource(R.mipmap.icon_btn_video_record_pause);
				// Resuming opens a new fragment and restarts the duration ticks.
				startRecord();
				mHandler.sendEmptyMessage(MSG_UPDATE_RECORD_DURATION);
			}
		} else if (v.getId() == mBtnStart.getId() && isButtonEnable()) {
			disableViewDuration(mBtnStart, 1500);
			// In photo mode the JPEG is named by the current time. The preview opens only when the
			// capture reports success, and a null temp dir skips the capture.
			if (mRecordType == 0) {
				mEnableOperate = false;

				File tempDir = AppCacheUtil.getInstance().getTempDir();
				if (tempDir != null) {
					final String path = new File(tempDir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
					mVideoRecord.takePictures(path, new OnRecordDataListener() {
						@Override
						public void onTakePicturesData(boolean result) {
							if (result) {
								ActivityNavigation.toPreviewShareActivity(PretendMainActivity.this, PreviewShareActivity.TYPE_PHOTO, path);
							}
						}
					});

				}
			} else if (mRecordType == 1) {
				// The first tap, with no fragments, starts. Any later tap, whether recording or
				// paused, stops and joins everything.
				if (!mVideoRecord.getRecordState() && !hadRecord()) {
					mBtnStart.setImageResource(R.drawable.icon_btn_stop_record_selector);
					startRecord();
					mHandler.sendEmptyMessage(MSG_UPDATE_RECORD_DURATION);
				} else {
					mBtnStart.setImageResource(R.drawable.icon_btn_start_record_selector);
					stopRecord();
				}
			}
		} else if (v.getId() == mCurrTinyWallpaperPreview.getId() && isButtonEnable()) {
			mWallpaperPickLayout.setVisibility(View.VISIBLE);
			if (!mFinishLongClickGuide) {
				mWallpaperPickLayout.showLongClickGuideView();
			}
			mRecordBottomLayout.setVisibility(View.GONE);
			mRecordTypeSelectView.setVisibility(View.GONE);

			// The list is requested again only if the earlier request filled nothing.
			if (!mWallpaperPickLayout.hasLoadData()) {
				getWallpaperResource();
			}
		} else if (v.getId() == mBtnFlashlight.getId() && isButtonEnable()) {
			if (mVideoRecord != null) {
				if (mIsFlashOn) {
					mVideoRecord.enableTorch(false);
					mBtnFlashlight.setImageResource(R.mipmap.icon_flashlight_off);
				} else {
					mVideoRecord.enableTorch(true);
					mBtnFlashlight.setImageResource(R.mipmap.icon_flashlight_on);
				}
				// Flipped after the torch call, so it matches the icon just set.
				mIsFlashOn = !mIsFlashOn;
			}
		} else if (v.getId() == mBtnSwapCamera.getId() && isButtonEnable()) {
			disableViewDuration(mBtnSwapCamera, 1000);

			if (mVideoRecord != null) {
				try {
					// Picks the other camera from the recorder's current one and mirrors it in
					// mCameraId. switchCameraIfDifferent then finds the ids equal and returns at
					// once.
					if (mVideoRecord.getCurCamera() == Camera.CameraInfo.CAMERA_FACING_BACK) {
						mVideoRecord.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
						mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else {
						mVideoRecord.switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
						mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
					}
				} catch (VideoRecordException e) {
					e.printStackTrace();
				}
			}


			switchCameraIfDifferent(mCameraId);
			initFlashButton();
		} else if (v.getId() == mBtnSetting.getId() && isButtonEnable()) {
			startActivity(new Intent(this, SettingActivity.class));
		}
	}

	/**
	 * One recorded piece: its file, plus start and end wall-clock times in ms set by startRecord
	 * and pauseRecord.
	 */
	public class MediaFragment {
		public String mediaFilePath = null;
		public boolean isSelected = false;
		public long startTime = 0L;
		public long endTime = 0L;

		@Override
		public String toString() {
			return "startTime: " + startTime + "; endTime: " + endTime;
		}
	}

	private String concatVideoFragments() {
		// No fragments give null, and a single fragment returns its own file unchanged. Two or
		// more are joined in list order, which is recording order, into a new file in the temp
		// dir.
		String outputPath = null;
		if (mMediaFragmentList != null) {
			if (mMediaFragmentList.size() > 1) {
				String fullPath = new File(AppCacheUtil.getInstance().getTempDir(), System.currentTimeMillis() + ".mp4").getAbsolutePath();

				outputPath = fullPath;

				ArrayList<String> videosPathArray = new ArrayList<String>();
				for (int i = 0; i < mMediaFragmentList.size(); ++i) {
					videosPathArray.add(mMediaFragmentList.get(i).mediaFilePath);
				}
				VideoUtils utils = new VideoUtils(null, this);
				utils.concatVideos(videosPathArray, fullPath);
				utils.release();

			} else if (mMediaFragmentList.size() == 1) {
				outputPath = mMediaFragmentList.get(0).mediaFilePath;
			}
			// The list is emptied whenever it exists, so stopRecord's own clear finds it empty.
			mMediaFragmentList.clear();
		}
		return outputPath;
	}

	/**
	 * Disables the view now and posts a task on it that enables it again after duration ms.
	 */
	private void disableViewDuration(final View view, int duration) {
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, duration);
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPictureZoom(Uri uri, Uri output) {
		try {
			int[] aspectSize; // 裁剪的宽高比
			int[] outputSize; // 裁剪图片的宽高（应考虑分辨率）

			// 获取图片宽高判断方向，若为横向则按16比9显示，反之则按照9比16显示
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the size header is read; no pixels are decoded.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uri.getPath(), opts);
			// Portrait and square images get a 9:16 crop, capped to exactly 720x1280 when both
			// sides are larger.
			if (opts.outWidth <= opts.outHeight) {
				aspectSize = new int[] { 9, 16 };
				if (opts.outWidth > 720 && opts.outHeight > 1280) {
					outputSize = new int[] { 720, 1280 };
				} else {
					// Integer division: when width <= height it is 1 only for a square. A 500x500
					// image gives 281x500, and a 600x1000 one gives 600x1066.
					if (opts.outWidth / opts.outHeight > 0) {
						outputSize = new int[] { opts.outHeight * 9 / 16, opts.outHeight };
					} else {
						outputSize = new int[] { opts.outWidth, opts.outWidth * 16 / 9 };
					}
				}

			} else {
				// Landscape images get a 16:9 crop, capped to 1280x720 when both sides are larger.
				aspectSize = new int[] { 16, 9 };
				if (opts.outWidth > 1280 && opts.outHeight > 720) {
					outputSize = new int[] { 1280, 720 };
				} else {
					// True only when the width is at least twice the height. A 2000x600 image
					// gives 1066x600, while 1000x600 gives 1000x562.
					if (opts.outWidth / opts.outHeight > 1) {
						outputSize = new int[] { opts.outHeight * 16 / 9, opts.outHeight };
					} else {
						outputSize = new int[] { opts.outWidth, opts.outWidth * 9 / 16 };
					}
				}

			}
			LogPrint.debug("Width: " + opts.outWidth + "; height: " + opts.outHeight
					+ "; outWidth: " + outputSize[0] + "; outHeight: " + outputSize[1]
					+ "; aspectWidth: " + aspectSize[0] + "; aspectHeight: " + aspectSize[1]);
			// The crop writes its result to output, and onActivityResult picks it up under
			// REQUEST_CODE_CROP_PICTURE.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", aspectSize[0]);
			intent.putExtra("aspectY", aspectSize[1]);
			intent.putExtra("outputX", outputSize[0]);
			intent.putExtra("outputY", outputSize[1]);
			intent.putExtra("scale", true);

			//将剪切的图片保存到目标 Uri中
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			startActivityForResult(intent, REQUEST_CODE_CROP_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
