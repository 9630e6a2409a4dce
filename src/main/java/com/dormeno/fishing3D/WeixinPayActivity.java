/*
 * An empty activity whose onCreate stores itself in a static field; the field keeps the newest
 * instance and nothing here clears it.
 */
package com.dormeno.fishing3D;

import android.app.Activity;
import android.os.Bundle;

// 微信支付期间盖在游戏上的界面，支付结果回来后由 WXPayEntryActivity 关闭
public class WeixinPayActivity extends Activity {
    public static WeixinPayActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
    }
}
