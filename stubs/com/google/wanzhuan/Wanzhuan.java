/*
 * Stand-in for the Wanzhuan tracking SDK, which no package registry serves: each call only logs
 * (tag "Wanzhuan").
 */
package com.google.wanzhuan;

import android.app.Activity;
import android.util.Log;

public class Wanzhuan {

    private static final String TAG = "Wanzhuan";

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy(" + activity.getClass().getSimpleName() + ")");
    }
}
