/*
 * Static helper that writes error messages to Android's error log under one fixed tag.
 */
package com.lorvatix.mobile.log;

import android.util.Log;

/**
 * 日志输出
 */
public class MLog {

    private static final String TAG = "SipKeyboard";

    private MLog() {
    }

    /**
     * 输出错误日志
     *
     * @param msg 日志内容
     */
    public static void traceError(String msg) {
        // String.valueOf turns a null message into "null", since Log.e rejects a null message.
        Log.e(TAG, String.valueOf(msg));
    }
}
