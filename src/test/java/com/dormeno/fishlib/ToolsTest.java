/*
 * Checks Tools' Unity-facing calls under Robolectric through the text UnityPlayer logs and the
 * Intents sent to WeChat's package. Each test starts from a fresh activity set as Unity's current
 * one, a cleared WeChat link and Tools.Init. WeChat is faked by installing a package whose
 * versionCode serves as its API level, and its answers are replayed by starting the wxapi
 * activities with extras. Two shadows fix the results of the memory query and of Alipay's PayTask.
 */
package com.dormeno.fishlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;

import com.alipay.sdk.app.PayTask;
import com.dormeno.fishing3D.PayInfoManager;
import com.dormeno.fishing3D.WeixinPayActivity;
import com.dormeno.fishing3D.wxapi.WXEntryActivity;
import com.dormeno.fishing3D.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * UnityPlayer logs object, a slash, method, a colon and the text, so every expected message
     * begins with this object name and slash.
     */
    private static final String U = "IOSSDK Object/";
    private Activity activity;

    @Before
    public void playUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Reset before Init so no test starts with a WeChat link built in an earlier one.
        PayInfoManager.getInstance().mWXApi = null;
        Tools.Init(activity);
    }

    /** The next message Unity gets, waiting for one posted from another thread. */
    private static String unityMessage() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round; it returns the newest message and clears the log, or null if none came.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            if (!logs.isEmpty()) {
                ShadowLog.clear();
                return logs.get(logs.size() - 1).msg;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void batteryIsTheLevelOfTheLastBroadcast() {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76));
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 76 is expected back as 0.76, a fraction of 100.
        assertEquals(0.76, Tools.getBatteryState(), 1e-9);
    }

    @Test
    public void copiesTextToTheClipboard() {
        Tools.CopyTextToClipboard(activity, "钓鱼 ORDER-7");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("钓鱼 ORDER-7", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wifiInfoIsLevelAndRssi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-61);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The expected text joins a level and the RSSI with @, the level coming out 0 for an RSSI
        // of -61.
        assertEquals("0@-61", Tools.GetWifiInfo());
    }

    @Implements(ActivityManager.class)
    public static class HostMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPrivateDirty = 1000;
            info.nativePrivateDirty = 200;
            info.otherPrivateDirty = 30;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = HostMemory.class)
    public void memoryIsPrivateDirty() {
        // 1000 + 200 + 30 = 1230: the three private-dirty counts are expected summed.
        assertEquals(1230, Tools.GetMemory());
    }

    @Test
    public void memoryIsMinusOneWhenItCannotBeRead() {
        // Without the shadow no process memory can be read here, and -1 is the expected result.
        assertEquals(-1, Tools.GetMemory());
    }

    @Test
    public void unpaidAlipayTellsUnityTheUserCancelled() throws Exception {
        Tools.StartAliPay("out_trade_no=ORDER-5&total_amount=6.00");
        // PayTask answers 6001 here, expected to reach Unity as Ali_Pay_UserCancel with -1.
        assertEquals(U + "Ali_Pay_UserCancel: -1", unityMessage());
    }

    @Implements(PayTask.class)
    public static class AnsweringPayTask {
        /**
         * Static so the test can set the answer before each call, which is answered on another
         * thread.
         */
        static String status;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            return Collections.singletonMap("resultStatus", status);
        }
    }

    @Test
    @Config(shadows = AnsweringPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void alipayStatusDecidesTheMessage() throws Exception {
        AnsweringPayTask.status = "9000";
        Tools.StartAliPay("ORDER-9");
        // 9000 is expected as a success carrying 0, and 4000 below as a failure message.
        assertEquals(U + "Ali_Pay_Success: 0", unityMessage());
        AnsweringPayTask.status = "4000";
        Tools.StartAliPay("ORDER-9");
        assertEquals(U + "PayMessageFailure: 支付失败", unityMessage());
    }

    // ----- WeChat: the app com.tencent.mm, its versionCode being its API level -----

    private void installWeChat(int api) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionCode = api;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    private Bundle requestToWeChat() {
        // Pops the oldest activity start not yet read and checks that it went to WeChat's package.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        return sent.getExtras();
    }

    /** WeChat answers by starting the app's wxapi activity. */
    private static String answer(Class<? extends Activity> entry, int type, int errCode, String code, String state)
            throws Exception {
        // errCode is what lets handleIntent read the intent; code and state matter only for type
        // 1, a login.
        Intent intent = new Intent().putExtra("type", type).putExtra("errCode", errCode)
                .putExtra("code", code).putExtra("state", state);
        Robolectric.buildActivity(entry, intent).setup();
        return unityMessage();
    }

    @Test
    public void wechatPaySendsASignedRequestAndRelaysTheAnswer() throws Exception {
        installWeChat(0x22000001);
        Tools.StartPayByWX("KEY32", "wxAPP", "1900000109", "nonce5", "wx2014102720", "unused", "ORDER-42");
        Bundle req = requestToWeChat();
        // The pay request is started before the cover, so it is read first; the cover is then
        // built so the test can later see it finishing.
        Intent cover = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WeixinPayActivity.class.getName(), cover.getComponent().getClassName());
        WeixinPayActivity pay = Robolectric.buildActivity(WeixinPayActivity.class, cover).setup().get();
        assertEquals("wxAPP", req.getString("appId"));
        assertEquals("1900000109", req.getString("partnerId"));
        assertEquals("wx2014102720", req.getString("prepayId"));
        assertEquals("nonce5", req.getString("nonceStr"));
        assertEquals("Sign=WXPay", req.getString("packageValue"));
        // The expected sign is the MD5 of the six fields in alphabetical key order with &key=
        // appended; timeStamp is read back because it is chosen when the request is sent.
        String signed = "appid=wxAPP&noncestr=nonce5&package=Sign=WXPay&partnerid=1900000109&prepayid=wx2014102720"
                + "&timestamp=" + req.getString("timeStamp") + "&key=KEY32";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes());
        // BigInteger with signum 1 reads the digest as unsigned, and %032X keeps leading zeros and
        // gives uppercase hex.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), req.getString("sign"));

        assertEquals(U + "WeixinPaySuccess: ORDER-42", answer(WXPayEntryActivity.class, 5, 0, null, null));
        // A successful pay answer is expected to finish the cover activity.
        assertTrue(pay.isFinishing());
        // A cancel carries empty text, while -1 becomes a failure message quoting the code.
        assertEquals(U + "WeixinUserCancel: ", answer(WXPayEntryActivity.class, 5, -2, null, null));
        assertEquals(U + "PayMessageFailure: 微信支付错误码：-1", answer(WXPayEntryActivity.class, 5, -1, null, null));
    }

    @Test
    public void loginNeedsARecentWeChat() throws Exception {
        String failure = U + "LoginMessageFailure: 未安装微信或微信版本过低，无法授权登陆。";
        Tools.LoginForWechat();
        assertEquals(failure, unityMessage());
        // 0x22000000 still fails while the other tests' 0x22000001 passes, so the accepted level
        // lies above it.
        installWeChat(0x22000000);
        Tools.LoginForWechat();
        assertEquals(failure, unityMessage());
    }

    @Test
    public void loginSendsAuthAndChecksTheState() throws Exception {
        installWeChat(0x22000001);
        Tools.LoginForWechat();
        Bundle req = requestToWeChat();
        // The state stored on the singleton is expected to be the one sent to WeChat, and an
        // answer must echo it.
        String state = PayInfoManager.getInstance().WechatLoginState;
        assertEquals("snsapi_userinfo", req.getString("scope"));
        assertEquals(state, req.getString("state"));

        assertEquals(U + "WeiXinAuthSucc: CODE1", answer(WXEntryActivity.class, 1, 0, "CODE1", state));
        // A state with one extra character is rejected like any failed login.
        assertEquals(U + "LoginMessageFailure: 登录失败，请稍后再试。",
                answer(WXEntryActivity.class, 1, 0, "CODE2", state + "x"));
        // -4 is ERR_AUTH_DENIED and gets its own text; -2 gets the generic one.
        assertEquals(U + "LoginMessageFailure: 登录失败，用户授权被拒绝。", answer(WXEntryActivity.class, 1, -4, null, null));
        assertEquals(U + "LoginMessageFailure: 登录失败，请稍后再试。", answer(WXEntryActivity.class, 1, -2, null, null));
    }

    @Test
    public void webShareGoesToTheChosenScene() throws Exception {
        installWeChat(0x22000001);
        Tools.WXWebShare("https://example.com/fish", "Fish", "Catch of the day", true);
        Bundle req = requestToWeChat();
        assertEquals(1, req.getInt("scene"));
        assertEquals("https://example.com/fish", req.getString("webpageUrl"));
        assertEquals("Fish", req.getString("title"));
        assertEquals("Catch of the day", req.getString("description"));
        assertEquals((byte) 0x89, req.getByteArray("thumbData")[0]); // the icon, under 32 KB, stays a PNG
        Tools.WXWebShare("https://example.com/fish", "Fish", "Catch of the day", false);
        // false sends to scene 0, a chat, where true gave 1, the timeline.
        assertEquals(0, requestToWeChat().getInt("scene"));

        assertEquals(U + "WX_SHARE_SUCC: 微信分享成功", answer(WXEntryActivity.class, 2, 0, null, null));
    }

    @Test
    public void installApkOpensTheInstallerAndEndsTheProcess() throws Exception {
        File apk = new File(activity.getExternalFilesDir(null), "fish.apk");
        new FileOutputStream(apk).close();
        // The file exists but is empty; the expected content URI uses the package name as its
        // authority.
        assertTrue(Tools.InstallApk("com.dormeno.fishing3D", apk.getPath()));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.dormeno.fishing3D", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/fish.apk"));
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // InstallApk is expected to kill its own process after starting the installer;
        // ShadowProcess records that instead.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
