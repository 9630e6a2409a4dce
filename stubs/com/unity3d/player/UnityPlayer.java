// Stand-in for the Unity engine (the host program): the engine sets currentActivity and takes the messages.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "/" + method + ": " + message);
    }
}
