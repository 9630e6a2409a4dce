/*
 * Receives WeChat payment results and reports them to Unity, then closes both itself and the
 * WeixinPayActivity screen that was opened before the payment request went out. The shared API
 * from PayInfoManager sends each intent back to onResp, and a success carries the product id that
 * was stored there when the request was sent.
 */
package com.dormeno.fishing3D.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.dormeno.fishing3D.PayInfoManager;
import com.dormeno.fishing3D.PaySDKMgr;
import com.dormeno.fishing3D.WeixinPayActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    /**
     * Looks up a resource id by name and type in the app's own package at run time; getIdentifier
     * returns 0 when no such resource exists.
     */
    private int GetR_ID(final String name, final String defType) {
        Context context = getApplicationContext();
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(GetR_ID("pay_result", "layout"));

        // api is set only here, and onNewIntent relies on it, so onCreate must have run first.
        api = PayInfoManager.getInstance().mWXApi;
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }


    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        if (null != resp.errStr) {
            Log.d(TAG, "onPayFinish, errStr = " + resp.errStr);
        }

        // 5: 微信支付
        if (resp.getType() == 5) {

            // Error code -2 is sent as a user cancel; any other non-OK code is sent as a failure
            // text with the code appended.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                PaySDKMgr.UnitySendMessage("IOSSDK Object", "WeixinPaySuccess", PayInfoManager.getInstance().productID);
            } else if (resp.errCode == -2) {
                PaySDKMgr.UnitySendMessage("IOSSDK Object", "WeixinUserCancel", "");
            } else {
                PaySDKMgr.UnitySendMessage("IOSSDK Object", "PayMessageFailure", "微信支付错误码：" + resp.errCode);
            }

            // Only type 5 responses finish this activity and the payment screen;
            // WeixinPayActivity.Instance has to be set by then.
            finish();

            // 关闭微信支付的界面
            WeixinPayActivity.Instance.finish();
        }

    }
}
