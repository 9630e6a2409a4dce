/*
 * Holds the WeChat app id and Unity's activity, and forwards messages to Unity's scripts, with int
 * messages sent as decimal text.
 */
package com.dormeno.fishing3D;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class PaySDKMgr {
    // 游戏在微信开放平台的 AppID
    public static final String APP_ID = "wx0000000000000000";

    /**
     * Read once when the class loads, so a later change to currentActivity is not seen here.
     */
    public static Activity unityActivity = UnityPlayer.currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        UnityPlayer.UnitySendMessage(object, method, message);
    }

    public static void UnitySendMessage(String object, String method, int message) {
        UnitySendMessage(object, method, String.valueOf(message));
    }
}
