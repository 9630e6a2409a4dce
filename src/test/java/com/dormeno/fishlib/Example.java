/*
 * Runs the library's Unity-facing calls once, in order, under Robolectric, and prints what Unity
 * was told after each step. Device reads and an Alipay order come first, then WeChat calls before
 * and after a WeChat package is installed, each WeChat answer replayed by starting a wxapi
 * activity, and last an APK install.
 */
package com.dormeno.fishlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dormeno.fishing3D.WeixinPayActivity;
import com.dormeno.fishing3D.wxapi.WXEntryActivity;
import com.dormeno.fishing3D.wxapi.WXPayEntryActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the Unity player and calls Tools as the game's scripts do (mvn test -Dtest=Example). */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity game;

    @Test
    public void play() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before Tools.Init, as the engine would set it before any script runs.
        UnityPlayer.currentActivity = game;
        Tools.Init(game);
        // Idling the main looper delivers this broadcast before the battery level is read.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 83));
        shadowOf(Looper.getMainLooper()).idle();
        show("battery " + Tools.getBatteryState());
        Tools.CopyTextToClipboard(game, "ORDER-1001");
        show("clipboard " + game.getSystemService(android.content.ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText());
        show("wifi " + Tools.GetWifiInfo());
        show("memory " + Tools.GetMemory() + " (not readable under Robolectric)");

        Tools.StartAliPay("out_trade_no=ORDER-1002&total_amount=6.00");
        // The payment answer is posted from another thread, so the half-second wait gives it time
        // to reach the log before show reads it.
        Thread.sleep(500);
        show("alipay ORDER-1002");

        Tools.LoginForWechat();
        show("wechat login without WeChat");

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // getWXAppSupportAPI reads versionCode as the API level; ToolsTest shows 0x22000000 is
        // refused for login while this value is accepted.
        wechat.versionCode = 0x22000001;
        shadowOf(game.getPackageManager()).installPackage(wechat);

        Tools.StartPayByWX("KEY", "wxAPP", "1900000109", "nonce", "wx20261218", "", "ORDER-1003");
        // The pay request was started before the cover activity, so it is read first; the cover is
        // then built from the next start so the pay answer has an instance to close.
        String request = request();
        Robolectric.buildActivity(WeixinPayActivity.class, shadowOf(game.getApplication()).getNextStartedActivity()).setup();
        show("wechat pay request " + request);
        answer(WXPayEntryActivity.class, 5, -2, "wechat pay ORDER-1003, cancelled");

        Tools.LoginForWechat();
        show("wechat login request " + request());
        answer(WXEntryActivity.class, 1, -4, "wechat login, denied");

        Tools.WXWebShare("https://example.com/fishing", "Fishing", "Come fishing", true);
        show("share to timeline " + request());
        Tools.WXWebShare("https://example.com/fishing", "Fishing", "Come fishing", false);
        show("share to chat " + request());
        answer(WXEntryActivity.class, 2, 0, "wechat share, sent");

        File apk = new File(game.getExternalFilesDir(null), "fishing-update.apk");
        new FileOutputStream(apk).close();
        Tools.InstallApk("com.dormeno.fishing3D", apk.getPath());
        Intent installer = shadowOf(game.getApplication()).getNextStartedActivity();
        show("install " + installer + " on " + installer.getData());
    }

    /** What reached WeChat, the thumbnail as its size. */
    private String request() {
        // Each call pops the next started activity, so two calls read two requests; the thumbnail
        // bytes are replaced by their count to keep the printout short.
        Bundle b = shadowOf(game.getApplication()).getNextStartedActivity().getExtras();
        if (b.containsKey("thumbData")) {
            b.putString("thumbData", b.getByteArray("thumbData").length + " bytes");
        }
        return b.toString();
    }

    /** WeChat answers by starting the app's wxapi activity. */
    private void answer(Class<? extends Activity> entry, int type, int errCode, String what) {
        // handleIntent needs errCode to treat the intent as an answer; type 1 makes it a login
        // answer, any other a plain one.
        Robolectric.buildActivity(entry, new Intent().putExtra("type", type).putExtra("errCode", errCode)).setup();
        show(what);
    }

    private void show(String what) {
        // Idles first so messages posted to the main thread reach the log, then prints and clears
        // the Unity tag's entries so each step shows only its own.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + what);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("   Unity <- " + item.msg);
        }
        ShadowLog.clear();
    }
}
