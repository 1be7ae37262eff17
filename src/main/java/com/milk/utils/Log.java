/*
 * Passes debug and error messages to android.util.Log, using one fixed tag when the caller gives
 * none.
 */
package com.milk.utils;

public class Log {
    private static final String TAG = "milk";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
