/*
 * Thin static wrappers that forward info and debug messages to android.util.Log under the given
 * tag.
 */
package com.first.screen.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
