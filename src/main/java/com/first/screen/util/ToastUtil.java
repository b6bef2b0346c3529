/*
 * Shows a short toast for a string resource through the application context held by MyApplication,
 * so MyApplication.onCreate must have run first.
 */
package com.first.screen.util;

import android.widget.Toast;

import com.first.screen.application.MyApplication;

/**
 * Toast工具类
 */
public class ToastUtil {
    public static void showToastForShortDuration(int resId) {
        Toast.makeText(MyApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
