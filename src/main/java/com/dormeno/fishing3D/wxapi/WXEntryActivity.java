/*
 * Receives the callbacks that the WeChat SDK sends for login and share requests and passes each
 * outcome to Unity as a message to the "IOSSDK Object" receiver. Each launch or new intent goes to
 * the shared API held by PayInfoManager, which calls back onResp, and onResp then finishes the
 * activity. A successful login counts only when the returned state equals the WechatLoginState
 * stored when the login request was sent, and the authorization code is kept in the static
 * WXRespCode. Two private helpers send a code to Unity, and fetch the user's profile over HTTP and
 * report it or a failure.
 */
package com.dormeno.fishing3D.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.dormeno.fishing3D.PayInfoManager;
import com.dormeno.fishing3D.PaySDKMgr;
import com.dormeno.fishing3D.Util;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {



    /**
     * Latest code from an accepted login response, null until one arrives; static so it can still
     * be read after this activity has finished.
     */
    public static String WXRespCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SDK reads the result from the launching intent and calls onReq or onResp on this
        // activity, so PayInfoManager's mWXApi must be set before this activity starts.
        PayInfoManager.getInstance().mWXApi.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        PayInfoManager.getInstance().mWXApi.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {

    }


    @Override
    public void onResp(BaseResp resp) {
        // Branches first on the error code and then on the response type; responses of any other
        // type only reach finish.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 1: 微信授权登录
                if (resp.getType() == 1) {
                    // Unity messages are posted to the Unity activity's UI thread instead of being
                    // sent straight from this callback.
                    PaySDKMgr.unityActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageFailure", "登录失败，用户授权被拒绝。");
                        }
                    });
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (resp.getType() == 1) {
                    // 用微信登陆的回调
                    SendAuth.Resp r = (SendAuth.Resp) resp;

                    // The state check ties this response to the latest LoginForWechat request; a
                    // response carrying any other state is reported as a login failure and its
                    // code is not passed on.
                    if (r != null && r.state.compareTo(PayInfoManager.getInstance().WechatLoginState) == 0) {
                        // Stored in the static field so the posted Runnable, which runs later on
                        // the UI thread, can read it.
                        WXRespCode = r.code;

                        PaySDKMgr.unityActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                PaySDKMgr.UnitySendMessage("IOSSDK Object", "WeiXinAuthSucc", WXRespCode);
                            }
                        });
                    } else {
                        PaySDKMgr.unityActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageFailure", "登录失败，请稍后再试。");
                            }
                        });
                    }

                } else if (resp.getType() == 2) {
                    // 微信分享接口
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            PaySDKMgr.UnitySendMessage("IOSSDK Object", "WX_SHARE_SUCC", "微信分享成功");
                        }
                    });
                }
                break;
            default:
                // 取消或其他错误：登录也要通知unity
                if (resp.getType() == 1) {
                    PaySDKMgr.unityActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageFailure", "登录失败，请稍后再试。");
                        }
                    });
                }
                break;
        }
        // Runs after every response, including ones whose type matched no branch, so this activity
        // never stays open after handling a result.
        finish();
    }


    // 本方法只把用户的Code发给unity
    private void getAccess_token(String code) {

        // Sent straight from the calling thread, not posted to the UI thread as in onResp.
        PaySDKMgr.UnitySendMessage("IOSSDK Object", "WeiXinAuthSucc", code);

    }


    // 本方法用于获取用户基本信息
    private void getUserMesg(String access_token, String openid) {
        // The token and openid go into the query string exactly as given, and the request goes
        // through Util.sendPost with an empty body.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token
                + "&openid=" + openid;
        // Messages to the "aa" receiver trace the request and its raw result through LogMessage.
        PaySDKMgr.UnitySendMessage("aa", "LogMessage", "getUserMesg");
        String result = Util.sendPost(url, "", "utf-8");
        PaySDKMgr.UnitySendMessage("aa", "LogMessage", "result" + result);
        if (null != result) {
            PaySDKMgr.UnitySendMessage("aa", "LogMessage", result);
            if (result.length() > 0) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // getString throws JSONException when a key is absent, so a reply lacking any
                    // of these fields falls through to the failure message.
                    final String unionid = jo.getString("unionid");
                    final String nickname = jo.getString("nickname");
                    final int sex = Integer.parseInt(jo.get("sex").toString());
                    final String headimgurl = jo.getString("headimgurl");

                    // Fields are joined with "{*}" in a fixed order, so openid "oid", unionid
                    // "uid", nickname "Ann", headimgurl "img" and sex 1 give
                    // "oid{*}uid{*}Ann{*}img{*}1".
                    PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageSuccess", openid + "{*}" + unionid + "{*}" + nickname + "{*}" + headimgurl + "{*}" + sex);

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Reached on a null or empty result or on a JSON error.
        PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageFailure", "微信验证失败，无法获取用户信息。");

    }



}
