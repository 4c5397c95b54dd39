/*
 * Logs debug messages under one tag, only while BaseApplication.DEBUG is true.
 */
package com.raldavan.util;

import android.util.Log;

import com.raldavan.base.BaseApplication;

/**
 * 调试输出，只在调试版本打印
 */
public class Debug {
    private static final String TAG = "Raldavan";

    public static void print(String msg) {
        if (BaseApplication.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
