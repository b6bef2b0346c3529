/*
 * Runs in the background for the lock screen: onCreate wires up system managers, the music
 * controller, the flashlight, a 500 ms refresh timer and three broadcast receivers, and onDestroy
 * tears them down again. Callers ask for quick-switch toggles, app launches, music commands,
 * lock-screen receiver changes and floating-ball foreground changes by starting the service with
 * one of the ACTION_* constants, which onStartCommand dispatches. The screen receiver and the
 * keyguard disable are tied together through mIsScreenReceiverRegistered, and a preference
 * listener turns them on or off. Bound clients get playback state through ScreenLocalBinder.
 */
package com.first.screen.service;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.task.RefreshTimerTask;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.first.screen.util.LogUtil;
import com.first.screen.util.MusicPlayController;
import com.first.screen.util.StorageUtil;
import com.first.screen.util.ToastUtil;
import com.sportscreen.lockscreen.SkateboardParty.R;

import java.lang.reflect.Method;
import java.util.Timer;

/**
 * 服务类，负责以下工作：
 * 1. 初始化数据
 * 2. 接收广播
 * 3. 处理快捷开关、音乐控制和锁屏相关的请求
 *
 */
public class ScreenService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG 					= ScreenService.class.getSimpleName();
    /**
     * Quick-switch and app-launch actions; onStartCommand compares the intent action against each
     * of these strings with equals, so callers must use them exactly.
     */
    public static final String ACTION_FLASHLIGHT_TOGGLE 		= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_FLASHLIGHT_TOGGLE";
    public static final String ACTION_FLASHLIGHT_STATE_QUERY	= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_FLASHLIGHT_STATE_QUERY";
    public static final String ACTION_CLOCK_SETTING 			= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_CLOCK_SETTING";
    public static final String ACTION_DIAL  					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_DIAL";
    public static final String ACTION_CAMERA 					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_CAMERA";
    public static final String ACTION_CACULATOR 				= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_CACULATOR";
    public static final String ACTION_AIRPLANE_MODE_TOGGLE 	= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_AIRPLANE_MODE_TOGGLE";
    public static final String ACTION_GPS_TOGGLE 				= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_GPS_TOGGLE";
    public static final String ACTION_WIFI_TOGGLE 			= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_WIFI_TOGGLE";
    public static final String ACTION_NETWORK_TOGGLE 			= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_NETWORK_TOGGLE";
    public static final String ACTION_BLUETOOTH_TOGGLE 		= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_BLUETOOTH_TOGGLE";
    public static final String ACTION_NODISTURB_TOGGLE 		= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_NODISTURB_TOGGLE";
    public static final String ACTION_ROTATION_TOGGLE 		= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_ROTATION_TOGGLE";

    /**
     * Music control actions, each forwarded one-to-one to the matching MusicPlayController
     * process*Request method.
     */
    public static final String ACTION_PLAY 					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_PLAY";
    public static final String ACTION_PAUSE 					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_PAUSE";
    public static final String ACTION_STOP 					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_STOP";
    public static final String ACTION_PREVIOUS 				= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_PREVIOUS";
    public static final String ACTION_NEXT 					= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_NEXT";

    /**
     * Let callers turn the screen receiver and keyguard disable on or off without touching the
     * preference; both paths still go through the idempotent register/unregister helpers.
     */
    public static final String ACTION_REGISTER_SCREEN_RECEIVER 	= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_REGISTER_SCREEN_RECEIVER";
    public static final String ACTION_UNREGISTER_SCREEN_RECEIVER 	= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_UNREGISTER_SCREEN_RECEIVER";

    /**
     * Floating-ball actions: the first hides the ball and makes the service foreground, and the
     * second shows the ball and leaves foreground. The notification built in setUpAsForeground
     * fires the second action.
     */
    public static final String ACTION_STAY_FOREGROUND_FOR_DRAGBALL 	= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL";
    public static final String ACTION_SHOW_DRAGBALL 				= "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_SHOW_DRAGBALL";

    /**
     * Asks MainActivity's handler to start a wallpaper download; the service itself only posts the
     * message.
     */
    public static final String ACTION_DOWNLOAD_SCREEN_WALLPAPER  = "com.sportscreen.lockscreen.SkateboardParty.ScreenService.ACTION_DOWNLOAD_SCREEN_WALLPAPER";


    /**
     * Created in onCreate and set to null in onDestroy, so every use must happen between those two
     * callbacks.
     */
    private FlashLight mFlashLight 							= null;
    private MusicPlayController mMusicPlayController		    = null;
    private ScreenLocalBinder mBinder 							= new ScreenLocalBinder();

    /**
     * Runs mRefreshTask every 500 ms. It is cancelled and dropped in onDestroy, and a cancelled
     * Timer cannot be scheduled again.
     */
    private Timer mTimer 										= new Timer();
    /**
     * Also registered as a preference listener, so it must be unregistered in onDestroy along with
     * the service's own listener.
     */
    private RefreshTimerTask mRefreshTask						= null;

    private AudioManager mAudioManager 						= null;
    private WifiManager mWifiManager 							= null;
    private ConnectivityManager mConnectivityManager 			= null;
    /**
     * Created once in onCreate, before registerScreenReceiver first runs, because that helper
     * calls disableKeyguard on it.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock 		= null;
    private SharedPreferences mDefaultPreferences             = null;

    /**
     * True only while mScreenReceiver is registered and the keyguard is disabled. It makes
     * register/unregister safe to call repeatedly and tells onDestroy whether the receiver still
     * needs undoing.
     */
    private boolean mIsScreenReceiverRegistered		 			= false;

    private Context context = null;

    /**
     * Order matters here: StorageUtil.initDB runs first because registerScreenReceiver reads
     * StorageUtil.getDB, and the keyguard lock must exist before that call disables it. The timer
     * starts with zero delay, so the first refresh runs right away.
     */
    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        context = getApplicationContext();
        // Must precede registerScreenReceiver below, which reads the lock-screen flag from this
        // store.
        StorageUtil.initDB(this);  //然后进行初始化
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWifiManager = (WifiManager)  getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(Context.KEYGUARD_SERVICE);

        mMusicPlayController = new MusicPlayController(this);

        mFlashLight = new FlashLight(this);
        // Registered here and unregistered unconditionally in onDestroy; the two calls come in a
        // pair.
        startWatchingExternalStorage();
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this); //获取默认的共享参数
        //锁屏相关
        registerScreenReceiver();
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
        //定时更新主界面的任务
        mRefreshTask = new RefreshTimerTask(this);
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(mRefreshTask);
        // Fixed-rate scheduling: if one run is late, later runs catch up to keep the 500 ms
        // average, starting at time 0.
        mTimer.scheduleAtFixedRate(mRefreshTask, 0, 500);
        //注册广播接收器
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Unregistered unconditionally in onDestroy, like the storage receiver.
        registerReceiver(mDownloadReceiver, filter);

    }

    /**
     * Dispatches one request per start intent through an if/else chain on the action. Any
     * exception escaping a branch is caught by the outer catch, so a failing toggle only prints a
     * stack trace, and the service is always kept sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After the system restarts a sticky service the intent can be null, so nothing is
            // dispatched and the service just stays alive.
            if (intent == null || intent.getAction() == null) {
                return START_STICKY;
            }
            LogUtil.i(TAG, "onStartCommand" + intent.getAction());

            //根据intent的action分发相应的请求
            LogUtil.i(TAG, "onStartCommand : " + intent.getAction());
            if (intent.getAction().equals(ACTION_FLASHLIGHT_TOGGLE)) {
                mFlashLight.toggle();
            } else if (intent.getAction().equals(ACTION_FLASHLIGHT_STATE_QUERY)) {  //查询手电筒的状态
                // Answers with a broadcast rather than a return value, so any listener for the two
                // FlashLight actions can sync its UI with the current state.
                if (mFlashLight.isWorking()) {
                    sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_ON));
                } else {
                    sendBroadcast(new Intent(FlashLight.ACTION_FLASHLIHGT_OFF));
                }
            } else if (intent.getAction().equals(ACTION_CLOCK_SETTING)) {
                try {
                    startActivity(new Intent(android.provider.AlarmClock.ACTION_SET_ALARM).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(ACTION_CACULATOR)) {
                //调用手机中自带的计算器,做兼容性的判断
                try {
                    Log.e("tag", "screenservice caculator");
                    // Tries the stock calculator by explicit class name first. If that activity is
                    // missing, startActivity throws and the catch tries a package name stored in
                    // the default preferences.
                    startActivity(new Intent().setClassName("com.android.calculator2", "com.android.calculator2.Calculator").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        //如果不是默认的，再尝试是不是用的其他计算器
                        String systemCaculator = mDefaultPreferences.getString("pref_key_system_caculator", null);
                        LogUtil.i(TAG, "System Caculator package name:" + systemCaculator);
                        startActivity(getPackageManager().getLaunchIntentForPackage(systemCaculator).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        ToastUtil.showToastForShortDuration(R.string.there_is_no_caculator);
                    }
                }
            } else if (intent.getAction().equals(ACTION_CAMERA)) {
                startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (intent.getAction().equals(ACTION_AIRPLANE_MODE_TOGGLE)) {
                Log.e("tag","飞行模式的service类触发了吗");
                try {
                    // Reads the global airplane flag as a string: "0" means off, so it is set to
                    // 1, and any other value sets it to 0. The changed broadcast follows so
                    // listeners notice the new value.
                    if(Settings.Global.getString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON).equals("0")){
                        //关闭状态去启动飞行模式：飞行模式状态设置为true
                        Log.e("tag","飞行模式的service类未启动状态");
                        Settings.Global.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,1);
                    }else{
                        //启动状态去关闭飞行模式：飞行模式设置为false
                        Log.e("tag","飞行模式的service类启动状态");
                        Settings.Global.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,0);
                    }
                    sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
                } catch (SecurityException e) {
                    //没有系统权限时跳转到飞行模式设置页面，让用户自行修改
                    startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (intent.getAction().equals(ACTION_GPS_TOGGLE)) {
                //弹出GPS设置的页面
                Toast.makeText(this, R.string.gps_setting_tip, Toast.LENGTH_LONG).show();
                // GPS cannot be switched directly here, so a tip toast is shown and the location
                // settings page is opened instead.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } else if (intent.getAction().equals(ACTION_WIFI_TOGGLE)) {
                // Only the two stable states are toggled. While Wi-Fi is enabling, disabling or
                // unknown, the request does nothing.
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    mWifiManager.setWifiEnabled(true);
                } else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    mWifiManager.setWifiEnabled(false);
                }
            } else if (intent.getAction().equals(ACTION_NETWORK_TOGGLE)) {
                //先通过反射切换移动数据连接，失败时跳转到设置页面，让用户自行修改
                boolean enableBeforeClick = false;
                try {
                    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        enableBeforeClick = true;
                    }
                    Class cmClass = mConnectivityManager.getClass();
                    Method methodGetMobileDataEnabled = cmClass.getMethod("getMobileDataEnabled");
                    enableBeforeClick = (boolean) methodGetMobileDataEnabled.invoke(mConnectivityManager);
                    Method methodSetMobileData = cmClass.getMethod("setMobileDataEnabled", boolean.class);
                    // Sets the opposite of the current state, e.g. data on (true) leads to
                    // setMobileDataEnabled(false), and that same negated value is broadcast
                    // locally.
                    methodSetMobileData.invoke(mConnectivityManager, !enableBeforeClick);
                    LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.first.screen.ACTION_MOBILE_NETWORK_STATE_CHANGE")
                                .putExtra("extra_key_mobile_network_enable", !enableBeforeClick));
                    LogUtil.d(TAG, "setMobileDataEnabled" + !enableBeforeClick);
                } catch (Exception e) {
                    LogUtil.d(TAG, "reflect to MobileDataEnabled failed");
                    e.printStackTrace();
                    //如果上一秒是开启的，本次是要关闭的，则没有必要跳转页面
                    if (!enableBeforeClick) {
                        try {
                            startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_BLUETOOTH_TOGGLE)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null default adapter means the device has no Bluetooth, so the user is told
                // and nothing is toggled.
                if (bluetoothAdapter == null) {
                    //很有可能设备不支持
                    ToastUtil.showToastForShortDuration(R.string.there_is_no_bluetooth);
                } else if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                } else {
                    bluetoothAdapter.enable();
                }
            } else if (intent.getAction().equals(ACTION_NODISTURB_TOGGLE)) {
                // Cycles between two modes: silent or vibrate becomes normal, and normal becomes
                // vibrate. Silent is therefore never set by this toggle.
                switch (mAudioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                    case AudioManager.RINGER_MODE_VIBRATE:
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        break;

                }
            } else if (intent.getAction().equals(ACTION_ROTATION_TOGGLE)) {
                // Auto-rotation is stored as "0" or "1"; any value other than "0" is treated as on
                // and switched to "0".
                if(android.provider.Settings.System.getString(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0")){
                    //关闭状态去启动重力感应：重力感应状态设置为true
                    android.provider.Settings.System.putString(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,"1");
                }else{
                    //启动状态去关闭重力感应：重力感应设置为false
                    android.provider.Settings.System.putString(getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,"0");
                }
            } else if (intent.getAction().equals(ACTION_PLAY)) {
                mMusicPlayController.processPlayRequest();
            } else if (intent.getAction().equals(ACTION_PAUSE)) {
                mMusicPlayController.processPauseRequest();
            } else if (intent.getAction().equals(ACTION_STOP)) {
                mMusicPlayController.processStopRequest();
            } else if (intent.getAction().equals(ACTION_PREVIOUS)) {
                mMusicPlayController.processPreviousRequest();
            } else if (intent.getAction().equals(ACTION_NEXT)) {
                mMusicPlayController.processNextRequest();
            } else if(intent.getAction().equals(ACTION_REGISTER_SCREEN_RECEIVER)){
                registerScreenReceiver();
            } else if(intent.getAction().equals(ACTION_UNREGISTER_SCREEN_RECEIVER)){
                unregisterScreenReceiver();
            } else if(intent.getAction().equals(ACTION_DOWNLOAD_SCREEN_WALLPAPER)){
                //开始下载壁纸
                Handler handler = MyApplication.mHandlers.get(MainActivity.class.getName()).get();
                if(handler != null){
                    handler.sendMessage(handler.obtainMessage(8, -1, -1, 0));
                }
            } else if(intent.getAction().equals(ACTION_STAY_FOREGROUND_FOR_DRAGBALL)){
                //隐藏悬浮球，并以前台服务的方式运行
                mRefreshTask.hideSmallWindow(true);
                setUpAsForeground();
            } else if(intent.getAction().equals(ACTION_SHOW_DRAGBALL)){
                //显示悬浮球，并退出前台服务
                LogUtil.d(TAG, "ACTION_SHOW_DRAGBALL");
                mRefreshTask.hideSmallWindow(false);
                // Removes the foreground notification (true), undoing setUpAsForeground.
                stopForeground(true);
            } else if(intent.getAction().equals(ACTION_DIAL)){
                //拨号盘
                startActivity(new Intent(Intent.ACTION_DIAL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        //当桌面被回收的时候，该Service可以自动重启.
        return START_STICKY;
    }

    /**
     * Undoes onCreate. The timer is cancelled first so no refresh runs during teardown, and both
     * preference listeners are removed before the fields are set to null. The screen receiver is
     * unregistered, and the keyguard re-enabled, only if the flag says it is registered, because
     * unregistering a receiver that is not registered throws.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        mTimer.cancel();
        mTimer.purge();
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(mRefreshTask);
        mDefaultPreferences.unregisterOnSharedPreferenceChangeListener(this);
        //注销相应的广播接收器
        unregisterReceiver(mExternalStorageReceiver);
        unregisterReceiver(mDownloadReceiver);
        if(mIsScreenReceiverRegistered){
            unregisterReceiver(mScreenReceiver);
            mKeyguardLock.reenableKeyguard();
        }
        // Released before its reference is set to null; the binder methods read this field, so
        // binder calls after onDestroy would meet null.
        mMusicPlayController.release();
        //初始化变量都为null
        mMusicPlayController = null;
        mFlashLight          = null;
        mTimer               = null;
        mWifiManager         = null;
        mAudioManager        = null;
        mConnectivityManager = null;
        mKeyguardLock        = null;
        mRefreshTask         = null;
        mExternalStorageReceiver = null;
        mDownloadReceiver    = null;
        mScreenReceiver      = null;
        super.onDestroy();
    }

    /**
     * Every bind returns the same binder instance created with the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        return mBinder;
    }


    /**
     * 用R.xml.preference构建一个对话框
     */
    private AlertDialog showSystemDialog() {
        View view = View.inflate(getApplicationContext(), R.xml.preference, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setView(view);
        builder.setTitle("");
        AlertDialog alert = builder.create();
        return alert;
    }

    //创建ScreenLocalBinder类用于和Activity进行交互
    public class ScreenLocalBinder extends Binder {
        /**
         * Delegates straight to the music controller; valid only while the service is alive.
         */
        public int getPlaybackState(){
            return mMusicPlayController.getPlaybackState();
        }

        public Bundle getPlayingSongInfo(){
            return mMusicPlayController.getPlayingSongInfo();
        }
    }

    /**
     * Only the lock-screen key is handled. Its new value (default true) registers or unregisters
     * the screen receiver. Registering also needs the StorageUtil flag of the same name to be
     * true, because registerScreenReceiver checks that store rather than this preference.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("key_lockscreen_enable")){
            if(sharedPreferences.getBoolean("key_lockscreen_enable", true)){
                registerScreenReceiver();
            } else {
                unregisterScreenReceiver();
            }
        }
    }

    /**
     * Builds an ongoing notification whose tap starts this service with ACTION_SHOW_DRAGBALL,
     * which brings the ball back and calls stopForeground. FLAG_UPDATE_CURRENT with request code 0
     * reuses one PendingIntent across calls, and notification id 1 is replaced on each call.
     */
    private void setUpAsForeground() {
        Intent intent = new Intent(ACTION_SHOW_DRAGBALL);
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dragball_normal))
                .setSmallIcon(R.drawable.dragball_normal)
                .setOngoing(true)
                .setTicker(getString(R.string.float_button_is_here))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.float_button_is_here))
                .setContentText(getString(R.string.click_to_return_screen))
                .setContentIntent(pi)
                .build();
        startForeground(1, notification);
    }

    private void registerScreenReceiver(){
        // The flag check makes repeated calls harmless: the receiver is registered, and the
        // keyguard disabled, at most once until unregisterScreenReceiver clears the flag.
        if(StorageUtil.getDB("key_lockscreen_enable", true) && !mIsScreenReceiverRegistered){
            LogUtil.d(TAG, "registerScreenReceiver");
            mIsScreenReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // The highest priority puts this receiver first for ordered broadcasts matching the
            // filter, which is what lets abortBroadcast in mScreenReceiver stop lower-priority
            // receivers.
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(mScreenReceiver, filter);
            // Turns off the system keyguard for as long as the screen receiver is registered;
            // every unregister path pairs this with reenableKeyguard.
            mKeyguardLock.disableKeyguard();
        }
    }

    private void unregisterScreenReceiver(){
        // Does nothing when not registered, so it is safe to call from the preference listener and
        // from the explicit action in any order.
        if(mIsScreenReceiverRegistered){
            LogUtil.d(TAG, "unregisterScreenReceiver");
            mIsScreenReceiverRegistered = false;
            unregisterReceiver(mScreenReceiver);
            mKeyguardLock.reenableKeyguard();
        }
    }

    /**
     * Begin watching external storage for changes
     */
    private void startWatchingExternalStorage() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Media mount and removal broadcasts carry file: data URIs, so without this scheme the
        // filter would match none of them.
        intentFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, intentFilter);
    }

    /**
     * 用于监听SDCard存在情况的BroadcastReceiver，如果存在，容许music服务运行，否则停止所有music的service.
     */
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three removal-type actions stops playback and drops the controller's
            // cursor, because the media it points at is gone. Mounting calls init on the
            // controller again.
            if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_EJECT)
                    ||intent.getAction().equals(android.content.Intent.ACTION_MEDIA_REMOVED)
                    ||intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                LogUtil.i(TAG, "");
                mMusicPlayController.processStopRequest();
                mMusicPlayController.swapCursor(null);
            } else if(intent.getAction().equals(android.content.Intent.ACTION_MEDIA_MOUNTED)){
                LogUtil.i(TAG, "");
                mMusicPlayController.init();
            }
        }
    };

    /**
     * 下载完成监听广播
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                LogUtil.d(TAG, "ACTION_DOWNLOAD_COMPLETE");
                // The -1 default stands for "no id in the extra", and such broadcasts are ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downloadId != -1){
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor cur = dm.query(query);
                    // An empty cursor means the download id is unknown to DownloadManager. Only
                    // the local URI is logged, and the cursor is closed on every non-null path.
                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToFirst();

                        String fileUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        LogUtil.d(TAG, fileUri + "");
                    }
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }

    };

    /**
     * 监听屏幕的状态
     * 如果收到相应的广播
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        // Extra key and values sent with ACTION_CLOSE_SYSTEM_DIALOGS to tell the home key and
        // recent-apps key apart.
        private static final String SYSTEM_REASON = "reason";
        private static final String SYSTEM_HOME_KEY = "homekey";
        private static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off, any big floating window is removed first so it does not sit over the
            // lock screen, and MainActivity is started with key_flag 1 so it is already showing
            // when the screen turns back on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_OFF");
                if(FloatWindowManager.isWindowShowing()){
                    FloatWindowManager.removeBigWindow(ScreenService.this.getApplicationContext());
                }
                //屏幕关闭时再次启动MainActivity
                startActivity(new Intent(ScreenService.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("key_flag", 1));
                // Only ordered broadcasts can be aborted; for other broadcasts this call has no
                // effect on delivery to other receivers.
                abortBroadcast();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil.i(TAG, "onReceive--->ACTION_SCREEN_ON");
                abortBroadcast();
                //用于捕获HOME键和最近任务键
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The reason extra can be missing, hence the null check before comparing with the
                // home-key and recent-apps values.
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) { //按下Home键
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) { //按下Recent Apps键
                    }
                }
            }
        }
    };

}
