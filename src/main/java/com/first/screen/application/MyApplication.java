/*
 * Holds process-wide static state: the application Context captured in onCreate and a map of
 * Handlers keyed by class name, each held weakly. getContext returns null until onCreate has run.
 */
package com.first.screen.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用类：保存应用的Context，以及各个界面的Handler（以类名为键）
 */
public class MyApplication extends Application {
    public static Map<String, WeakReference<Handler>> mHandlers = new HashMap<String, WeakReference<Handler>>();

    private static Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
