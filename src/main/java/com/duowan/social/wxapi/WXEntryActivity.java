package com.duowan.social.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.social.CancelEvent;
import com.duowan.social.ComplateEvent;
import com.duowan.social.ErrorEvent;
import com.duowan.social.Social;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * WeChat opens this activity with its answer; the answer is posted to EventBus as a complete,
 * cancel or error event, and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Social.WX.APP_KEY);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                EventBus.getDefault().post(new ComplateEvent());
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                EventBus.getDefault().post(new CancelEvent());
                break;
            default:
                EventBus.getDefault().post(new ErrorEvent(resp.errStr));
                break;
        }
        finish();
    }
}
