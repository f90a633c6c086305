// Stand-in for the Unity engine's UnityPlayer, which the engine supplies where the app is built.
// It keeps the current activity and logs each message sent to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
