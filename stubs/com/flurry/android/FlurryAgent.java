// Stand-in for the Flurry analytics SDK, which the app's build supplies; its service is closed.
// It only logs what the app's Application class sets and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setLogEvents(boolean logEvents) {
        Log.d(TAG, "setLogEvents " + logEvents);
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init for " + context.getPackageName());
    }
}
