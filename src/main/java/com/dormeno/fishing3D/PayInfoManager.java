/*
 * One eagerly created instance carries WeChat state between calls; its public fields start null
 * and are set and read by other classes.
 */
package com.dormeno.fishing3D;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class PayInfoManager {
    private static final PayInfoManager instance = new PayInfoManager();

    public IWXAPI mWXApi;
    // 微信登录请求的 state，回调时比对
    public String WechatLoginState;
    // 正在微信支付的订单号
    public String productID;

    public static PayInfoManager getInstance() {
        return instance;
    }
}
