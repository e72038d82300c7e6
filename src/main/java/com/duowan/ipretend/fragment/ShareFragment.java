/*
 * Screen shown after a photo or video is made, letting the user share the file to one of several
 * social targets. A tap creates a Social for the chosen target; handleSocial checks the client is
 * usable, sets toast callbacks, then shares an image directly or first uploads the video and
 * shares its url. The upload result is kept, so sharing the same video to another target skips the
 * upload. Results from the targets come back through onActivityResult, onNewIntent with
 * onResponse, and EventBus events, and each of these is forwarded to the current social. The
 * fragment registers with EventBus in onActivityCreated and unregisters in onDestroy.
 */
package com.duowan.ipretend.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.ipretend.R;
import com.duowan.ipretend.downloader.VideoUploader;
import com.duowan.pretendbaselibrary.PretendBaseFragment;
import com.duowan.pretendbaselibrary.util.ToastUtil;
import com.duowan.social.CancelEvent;
import com.duowan.social.ComplateEvent;
import com.duowan.social.ErrorEvent;
import com.duowan.social.Social;
import com.duowan.social.Util;
import com.duowan.social.sina.weibo.SWBSocial;
import com.duowan.social.tencent.qq.QqSocial;
import com.duowan.social.tencent.qq.QzoneSocial;
import com.duowan.social.wx.WXSocial;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import de.greenrobot.event.EventBus;

public class ShareFragment extends PretendBaseFragment implements View.OnClickListener, IWeiboHandler.Response {
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final String EXTRA_FILE_PATH = "extra.FILE_PATH";
    public static final String EXTRA_TYPE = "extra.TYPE";

    private String path;
    private Social social;
    private int tryCount;
    private int type;
    private VideoUploader.UploadSuccessInfo uploadSuccessInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share, null);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both extras come from the arguments; if EXTRA_TYPE is absent getInt returns 0, which is
        // TYPE_PHOTO.
        path = getArguments().getString(EXTRA_FILE_PATH);
        type = getArguments().getInt(EXTRA_TYPE);
        // getView is only non-null after onCreateView has returned the root, which is why the
        // listeners are set here.
        initListener();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        View v = getView();
        v.findViewById(R.id.fragment_share_close).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_one_more).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_wechat_cycle).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_wechat_friend).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_sina_weibo).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_qq_zone).setOnClickListener(this);
        v.findViewById(R.id.fragment_share_qq_friend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fragment_share_close:
            case R.id.fragment_share_one_more:
                getActivity().finish();
                break;
            case R.id.fragment_share_wechat_cycle:
                // 1: share to the WeChat timeline
                social = new WXSocial(getActivity(), 1);
                break;
            case R.id.fragment_share_wechat_friend:
                // 0: share to a WeChat friend
                social = new WXSocial(getActivity(), 0);
                break;
            case R.id.fragment_share_sina_weibo:
                // After Weibo authorization the share is rerun a second later through the
                // two-argument handleSocial, so tryCount is not reset.
                social = new SWBSocial(getActivity(), new SWBSocial.AuthListener() {
                    @Override
                    public void onComplete() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleSocial(social, false);
                            }
                        }, 1000);
                    }
                });
                break;
            case R.id.fragment_share_qq_zone:
                social = new QzoneSocial(getActivity());
                break;
            case R.id.fragment_share_qq_friend:
                social = new QqSocial(getActivity());
                break;
        }
        // Close and one-more only finish the activity; every other button has just assigned social
        // and starts the share.
        if (!(id == R.id.fragment_share_close || id == R.id.fragment_share_one_more)) {
            if (social != null) {
                handleSocial(social);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (social != null) {
            social.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Weibo's answer comes to the activity as a new Intent; the current social hands it back to
     * the activity, which passes it to onResponse.
     */
    public void onNewIntent(Intent intent) {
        if (social != null) {
            social.onNewIntent(getActivity(), intent);
        }
    }

    private void handleSocial(Social social) {
        tryCount = 0;
        // Each tap starts with tryCount at zero, giving Weibo auth failures a fresh retry budget.
        handleSocial(social, true);
    }

    private void handleSocial(Social social, boolean showStart) {
        if (social != null) {
            if (social.onPrepare(getActivity())) {
                social.setListener(new Social.SocialListener() {
                    @Override
                    public void onError(String e) {
                        ToastUtil.shortToast(getActivity(), "启动错误");
                    }

                    @Override
                    public void onComplete() {
                        // Inside the listener, social is the method's parameter, which shadows the
                        // field.
                        if (social != null) {
                            String event = social.event();
                            // The success toast shows only when the target reports a non-empty
                            // event.
                            if (!TextUtils.isEmpty(event)) {
                                ToastUtil.shortToast(getActivity(), "分享成功");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.shortToast(getActivity(), "分享取消");
                    }
                });
                if (type == TYPE_PHOTO) {
                    if (social instanceof SWBSocial) {
                        ((SWBSocial) social).shareImage(path, getString(R.string.fragment_share_image_summary));
                    } else {
                        social.shareImage(path);
                    }
                } else {
                    uploadVideoAndShare();
                }
            } else {
                // The target cannot be used, so Util.missClient is given its display name.
                Util.missClient(getActivity(), social.name(getActivity()));
            }
        }
    }

    private void shareVideo() {
        // Needs uploadSuccessInfo and social set; the video url is formatted into the prefix
        // string resource.
        social.shareVideo(getString(R.string.fragment_share_video_url_prefix, uploadSuccessInfo.videoUrl),
                uploadSuccessInfo.thumbUrl, getString(R.string.fragment_share_title),
                getString(R.string.fragment_share_video_summary));
    }

    private void uploadVideoAndShare() {
        // path does not change for this fragment, so one upload serves every target the user
        // picks.
        if (uploadSuccessInfo != null) {
            shareVideo();
        } else {
            // Created on the main thread, so the uploader's handler delivers these callbacks
            // there, where toasts and sharing can run; once the screen is closed they do nothing.
            new VideoUploader(getActivity(), path, new VideoUploader.OnVideoUploadListener() {
                @Override
                public void uploadSuccess(VideoUploader.UploadSuccessInfo info) {
                    // Cached even when the fragment is gone, so a later share reuses it.
                    uploadSuccessInfo = info;
                    if (isAdded())
                        shareVideo();
                }

                @Override
                public void uploadFailed() {
                    if (isAdded())
                        ToastUtil.shortToast(getActivity(), R.string.fragment_share_upload_video_fail);
                }
            }
            ).start();
        }
    }


    /**
     * EventBus delivers onEventMainThread methods on the main thread, so these callbacks can show
     * toasts.
     */
    public void onEventMainThread(ComplateEvent event) {
        if (social != null) {
            social.onComplete();
        }
    }

    public void onEventMainThread(CancelEvent event) {
        if (social != null) {
            social.onCancel();
        }
    }

    public void onEventMainThread(ErrorEvent event) {
        if (social != null) {
            social.onError(event.e);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Weibo response codes: 0 ok, 1 cancelled, 2 failed
        switch (baseResp.errCode) {
            case 0:
                if (social != null) {
                    social.onComplete();
                }
                break;
            case 1:
                if (social != null) {
                    social.onCancel();
                }
                break;
            case 2:
                // Only this exact message is retried: tryCount becomes 1 and then 2, each below 3,
                // so two retries run and the third failure reaches onError.
                if (baseResp.errMsg.equals("auth faild!!!!")) {
                    if (++tryCount < 3) {
                        handleSocial(social, false);
                        break;
                    }
                }
                if (social != null) {
                    social.onError(baseResp.errMsg);
                }
                // Any other errCode falls through the switch and is ignored.
                break;
        }
    }

}
