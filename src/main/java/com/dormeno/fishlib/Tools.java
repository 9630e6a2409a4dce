/*
 * Static helpers, called from Unity, for device data (battery, Wi-Fi signal, memory), the
 * clipboard, APK installs, Alipay and WeChat payment, WeChat login and web page sharing. Init
 * stores the context and Wi-Fi manager that later calls rely on, and it registers a battery
 * receiver. Results go back to Unity through PaySDKMgr.UnitySendMessage on the "IOSSDK Object"
 * receiver. The WeChat API lives in PayInfoManager and is created on first use by GetWXAPI,
 * StartPayByWX or LoginForWechat. Payment and login also store the product id and the login state
 * there, for WXPayEntryActivity and WXEntryActivity to read when the response arrives.
 */
package com.dormeno.fishlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dormeno.fishing3D.MD5;
import com.dormeno.fishing3D.PayInfoManager;
import com.dormeno.fishing3D.PayResult;
import com.dormeno.fishing3D.PaySDKMgr;
import com.dormeno.fishing3D.WeixinPayActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class Tools {

    /**
     * Set by Init and used by the install methods; null until Init runs.
     */
    public static Context mUnityContext;
    /**
     * Last battery level received through ACTION_BATTERY_CHANGED, 0 until the first broadcast
     * arrives.
     */
    private static int batteryLevel;
    private static WifiManager mWifiManager;


    /**
     * Creates the API and registers it with PaySDKMgr.APP_ID on the first call, then returns the
     * same instance; UnityPlayer.currentActivity must be set.
     */
    public static IWXAPI GetWXAPI() {
        if (PayInfoManager.getInstance().mWXApi == null) {
            PayInfoManager.getInstance().mWXApi =
                    WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, PaySDKMgr.APP_ID);
            PayInfoManager.getInstance().mWXApi.registerApp(PaySDKMgr.APP_ID);
        }

        return PayInfoManager.getInstance().mWXApi;
    }

    public static void Init(Context mainContext) {
        mUnityContext = mainContext;
        mWifiManager = (WifiManager) mUnityContext.getSystemService(Context.WIFI_SERVICE);

        // Once a level above zero has been read, later Init calls skip registration, but a call
        // made before the first broadcast, or while the level reads 0, registers another receiver.
        if (batteryLevel == 0) {
            BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                        // Read with 0 as the default when the extra is missing.
                        batteryLevel = intent.getIntExtra("level", 0);
                    }
                }
            };
            mainContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public static void CopyTextToClipboard(final Activity activity, final String text) {

        // Clipboard access is posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        });

    }

    public static double getBatteryState() {
        // Divides by 100.0, so a level of 57 gives 0.57.
        return batteryLevel / 100.0;
    }

    // -----------AliPay----------------

    public static void StartAliPay(final String orderInfo) {
        // payV2 runs on a new thread rather than the caller's, and its result map goes to mHandler
        // as message 1.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(UnityPlayer.currentActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first loads Tools, and OnAliPayResult runs on that thread; loading Tools on a thread without
     * a looper throws.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    OnAliPayResult(msg);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static void OnAliPayResult(Message msg) {

        // The unchecked cast holds because message 1 is only sent by StartAliPay, which puts a
        // Map<String, String> in obj.
        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
        String resultStatus = payResult.getResultStatus();

        // Status "9000" sends success with 0, "6001" sends a user cancel with -1, and any other
        // status, null included, sends a failure text.
        if (TextUtils.equals(resultStatus, "9000")) {

            PaySDKMgr.UnitySendMessage("IOSSDK Object", "Ali_Pay_Success", 0);
        } else if (TextUtils.equals(resultStatus, "6001")) {
            PaySDKMgr.UnitySendMessage("IOSSDK Object", "Ali_Pay_UserCancel", -1);
        } else {
            PaySDKMgr.UnitySendMessage("IOSSDK Object", "PayMessageFailure", "支付失败");
        }

    }

    public static String GetWifiInfo() {

        // Needs Init to have set mWifiManager; the result is "level@rssi", so an rssi of -55 gives
        // "0@-55".
        WifiInfo info = mWifiManager.getConnectionInfo();

        int rssi = info.getRssi();
        int level = 0;

        return level + "@" + rssi;
    }


    public static void StartPayByWX(final String spkey, final String appid, final String mchid, final String noncestr, final String prepayid, final String sign, final String orderno) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                if (PayInfoManager.getInstance().mWXApi == null) {
                    PayInfoManager.getInstance().mWXApi =
                            WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, PaySDKMgr.APP_ID);
                    PayInfoManager.getInstance().mWXApi.registerApp(PaySDKMgr.APP_ID);
                }

                // 微信支付接口
                PayReq req = new PayReq();
                req.appId = appid;
                req.partnerId = mchid;
                req.prepayId = prepayid;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = noncestr;
                // Timestamp in whole seconds.
                req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // 签名
                StringBuffer sb = new StringBuffer();
                // The keys are appended in alphabetical order with the merchant key last, as in
                // appid=a&noncestr=n&package=Sign=WXPay&partnerid=m&prepayid=p&timestamp=t&key=k,
                // and the upper-cased MD5.getMessageDigest result becomes req.sign.
                sb.append(String.format("appid=%s", req.appId));
                sb.append(String.format("&noncestr=%s", req.nonceStr));
                sb.append(String.format("&package=%s", req.packageValue));
                sb.append(String.format("&partnerid=%s", req.partnerId));
                sb.append(String.format("&prepayid=%s", req.prepayId));
                sb.append(String.format("&timestamp=%s", req.timeStamp));
                sb.append(String.format("&key=%s", spkey));        // 商户的key
                req.sign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();

                // productID is stored before sending so WXPayEntryActivity can report it on
                // success; WeixinPayActivity is opened first and is closed by that callback.
                PayInfoManager.getInstance().productID = orderno;
                UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity, WeixinPayActivity.class));
                PayInfoManager.getInstance().mWXApi.sendReq(req);
            }
        });
    }

    public static void LoginForWechat() {

        Random generator = new SecureRandom();
        // nextInt can be negative, so the state is a decimal between -9999 and 9999;
        // WXEntryActivity accepts a login only if the response returns the same value.
        PayInfoManager.getInstance().WechatLoginState = String.valueOf(generator.nextInt() % 10000);

        if (PayInfoManager.getInstance().mWXApi == null) {
            PayInfoManager.getInstance().mWXApi =
                    WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, PaySDKMgr.APP_ID);
            PayInfoManager.getInstance().mWXApi.registerApp(PaySDKMgr.APP_ID);
        }

        // 验证未安装微信或者版本过低问题
        if (PayInfoManager.getInstance().mWXApi.isWXAppInstalled()
                && (PayInfoManager.getInstance().mWXApi.getWXAppSupportAPI() >= 0x22000001)) {
            // 用微信登录
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = PayInfoManager.getInstance().WechatLoginState;

            // The outcome arrives later through WXEntryActivity.onResp, not as a return value.
            PayInfoManager.getInstance().mWXApi.sendReq(req);
        } else {
            // Sent straight from the calling thread.
            PaySDKMgr.UnitySendMessage("IOSSDK Object", "LoginMessageFailure", "未安装微信或微信版本过低，无法授权登陆。");

        }
    }

    // 微信分享  --- Start --------------

    public static byte[] bitmapBytes(Bitmap icon, int kb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);// 把压缩后的数据存放到baos中
        int options = 100;
        // After the PNG pass, each pass that is still over kb * 1024 bytes re-encodes as JPEG at
        // qualities 100, 90, ... down to 20, at most nine passes, so the result can still be over
        // the limit.
        while (baos.toByteArray().length > kb * 1024 && options != 10) {  //循环判断如果压缩后图片是否大于指定大小,大于继续压缩
            baos.reset();//重置baos即清空baos
            icon.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;// 每次都减少10
        }
        return baos.toByteArray();
    }

    public static byte[] getBitmap(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        Resources res = context.getResources();
        // Finds the app_icon drawable by name in the app's package and shrinks it toward 32 KB
        // with bitmapBytes.
        int resID = res.getIdentifier("app_icon", "drawable", applicationInfo.packageName);
        Bitmap bmp = BitmapFactory.decodeResource(res, resID);
        return bitmapBytes(bmp, 32);
    }


    public static void WXWebShare(String url, String title, String info,boolean is_timeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = info;
        msg.thumbData = getBitmap(UnityPlayer.currentActivity);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is "webpage" followed by the current milliseconds, so a time of 1234 ms gives
        // "webpage1234".
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // true shares to the timeline scene, false to a chat session.
        if (is_timeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // GetWXAPI creates the API first if no payment or login call has done so yet.
        GetWXAPI().sendReq(req);
    }


    private static String buildTransaction(final String type) {
        return TextUtils.isEmpty(type) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 微信分享  --- END  --------------

    // 内存相关

    public static int GetMemory() {
        // Stays -1 when any step throws.
        int memory = -1;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
            // getTotalPrivateDirty reports the process's private dirty memory in kilobytes.
            memory = memoryInfo[0].getTotalPrivateDirty();
        } catch (Exception ex) {
        }

        return memory;
    }

    //------ ----------------


    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private static void _install_apk(String pack_name, String apk_path) {
        File apkfile = new File(apk_path);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because mUnityContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(mUnityContext, pack_name, apkfile); //参数1 上下文, 参数2 Provider主机地址和配置文件中保持一致,参数3  共享的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mUnityContext.startActivity(intent);//安装时打开新的安装界面
        // Ends this process right after the installer starts, since the installer runs in its own
        // process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @SuppressLint("NewApi")
    public static boolean InstallApk(String packname, String apk_path) {

        // Every path ends in _install_apk, which starts the installer and ends this process, so
        // the true return carries no install outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mUnityContext.getPackageManager().canRequestPackageInstalls()) {
                _install_apk(packname, apk_path);
            } else {
                _install_apk(packname, apk_path);
            }
        } else {
            _install_apk(packname, apk_path);
        }
        return true;
    }


}
