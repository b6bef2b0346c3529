/*
 * Keeps the default SharedPreferences in a static field set by initDB, which also stores under
 * pref_key_system_caculator the first installed package whose name contains "calculator". getDB
 * reads a boolean from those same preferences, so initDB must run before it.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

/**
 * 数据存储工具类，数据保存在默认的共享参数中
 */
public class StorageUtil {
    private static final String TAG = StorageUtil.class.getSimpleName();
    private static SharedPreferences mPreferences = null;

    /**
     * 初始化数据：记下系统中计算器的包名
     */
    public static void initDB(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stops at the first match in whatever order the package manager returns; if no package
        // matches, any value stored earlier stays in place.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.contains("calculator")) {
                LogUtil.i(TAG, "System Caculator:" + info.packageName);
                mPreferences.edit().putString("pref_key_system_caculator", info.packageName).apply();
                break;
            }
        }
    }

    public static boolean getDB(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }
}
