/*
 * Starts ScreenService when the activity is created and puts its Handler into MyApplication's
 * shared map under the activity's class name, so other components can post to it while it lives.
 * The handler's callback serves one message: what 8 enqueues a DownloadManager download of the
 * wallpaper URL resource into the app's external pictures directory and logs the returned id.
 * onDestroy removes the map entry, so after that nothing can reach this activity through the map.
 */
package com.first.screen.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.first.screen.application.MyApplication;
import com.first.screen.service.ScreenService;
import com.first.screen.util.LogUtil;
import com.sportscreen.lockscreen.SkateboardParty.R;

import java.lang.ref.WeakReference;

/**
 * 锁屏主界面：启动ScreenService，并把自己的Handler交给MyApplication
 */
public class MainActivity extends Activity implements Handler.Callback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created during field initialisation on the UI thread, so it is bound to that thread's looper
     * and dispatches to handleMessage below.
     */
    private Handler mHandler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held through a WeakReference so the static map does not keep the activity alive; readers
        // must check get() for null.
        MyApplication.mHandlers.put(MainActivity.class.getName(), new WeakReference<Handler>(mHandler));
        startService(new Intent(this, ScreenService.class));
    }

    @Override
    protected void onDestroy() {
        MyApplication.mHandlers.remove(MainActivity.class.getName());
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks message 8 as consumed; any other what returns false and is left to
        // the Handler's own handleMessage.
        if (msg.what == 8) {
            //下载壁纸到应用自己的外部存储目录
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getString(R.string.wallpaper_url)));
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_PICTURES, "wallpaper.jpg");
            long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            LogUtil.d(TAG, "download wallpaper:" + id);
            return true;
        }
        return false;
    }
}
