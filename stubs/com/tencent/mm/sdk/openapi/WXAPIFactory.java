// Stand-in for the WeChat SDK. WeChat is the app com.tencent.mm: its versionCode is its API level,
// a request goes to it in an Intent's extras, and its answer comes back in the extras of the Intent
// that starts the app's wxapi activity ("type", "errCode", "errStr", and for a login "code", "state").
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static final String WECHAT = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            // The id is ignored and nothing is registered in this stub; WeChat's SDK registers the
            // app id with WeChat.
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            public boolean isWXAppInstalled() {
                return getWXAppSupportAPI() > 0;
            }

            public int getWXAppSupportAPI() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle b = new Bundle();
                req.toBundle(b);
                b.putString("callerAppId", appId);
                b.putString("callerPackage", context.getPackageName());
                context.startActivity(new Intent().setPackage(WECHAT).putExtras(b)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                final int type = intent.getIntExtra("type", 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("code");
                    auth.state = intent.getStringExtra("state");
                    resp = auth;
                } else {
                    // Every type but login becomes a bare response in this stub, where WeChat's
                    // SDK builds a typed one, such as PayResp for payments.
                    resp = new BaseResp() {
                        public int getType() {
                            return type;
                        }
                    };
                }
                resp.errCode = intent.getIntExtra("errCode", 0);
                resp.errStr = intent.getStringExtra("errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
