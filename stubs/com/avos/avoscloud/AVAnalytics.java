// Stand-in for the analytics service's SDK, which no registry serves: it only logs what
// MainActivity reports and sends nothing anywhere.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AVAnalytics {
    private static final String TAG = "AVAnalytics";

    public static void setAppChannel(String channel) {
        Log.d(TAG, "channel " + channel);
    }

    public static void trackAppOpened(Intent intent) {
        Log.d(TAG, "app opened");
    }

    public static void enableCrashReport(Context context, boolean enable) {
        Log.d(TAG, "crash report " + enable);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume");
    }
}
