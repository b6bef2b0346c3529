/*
 * A TimerTask that, each time it fires, posts a Runnable to the main looper, which shows the small
 * floating window when the drag-ball preference is on and the window is not hidden, and otherwise
 * removes both floating windows. The preference is read once in the constructor, defaulting to
 * true, and later kept current by onSharedPreferenceChanged, which only takes effect if this
 * instance is registered as a listener. hideSmallWindow sets the second flag, which the next run
 * applies.
 */
package com.first.screen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.first.screen.util.FloatWindowManager;

import java.util.TimerTask;

/**
 * 定时任务：在主线程中按设置显示或移除悬浮球
 */
public class RefreshTimerTask extends TimerTask implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String KEY_DRAGBALL_ENABLE = "key_dragball_enable";
    private Context mContext;
    /**
     * Timer threads must not touch windows, so run only hands the work to this main-thread
     * handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsDragballEnable;
    private boolean mIsSmallWindowHidden = false;

    private Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // Creation is skipped while any window, small or big, is showing, so an open big
            // window is never joined by a ball.
            if (mIsDragballEnable && !mIsSmallWindowHidden) {
                if (!FloatWindowManager.isWindowShowing()) {
                    FloatWindowManager.createSmallWindow(mContext);
                }
            } else {
                FloatWindowManager.removeSmallWindow(mContext);
                FloatWindowManager.removeBigWindow(mContext);
            }
        }
    };

    public RefreshTimerTask(Context context) {
        mContext = context;
        mIsDragballEnable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DRAGBALL_ENABLE, true);
    }

    @Override
    public void run() {
        mHandler.post(mRefresh);
    }

    public void hideSmallWindow(boolean hide) {
        mIsSmallWindowHidden = hide;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_DRAGBALL_ENABLE.equals(key)) {
            mIsDragballEnable = sharedPreferences.getBoolean(KEY_DRAGBALL_ENABLE, true);
        }
    }
}
