/*
 * Robolectric tests that drive ScreenService the way the app does: MainActivity is launched from
 * the launcher intent, the service start it requested is built, and the service is then fed action
 * intents and system broadcasts, with the main looper idled after each so posted work runs.
 * Assertions read the effects through shadows: keyguard state, started activities, settings
 * values, broadcasts, torch mode, toasts, overlay views and notifications. The music tests install
 * a fake media-store provider and register playback durations so the MediaPlayer shadow can play.
 * tearDown destroys both components and removes both floating windows, because FloatWindowManager
 * keeps them in static fields that would otherwise carry over into the next test.
 */
package com.first.screen.service;

import static com.first.screen.service.ScreenService.*;
import static com.first.screen.util.MusicPlayController.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.first.screen.activity.MainActivity;
import com.first.screen.application.MyApplication;
import com.first.screen.util.FlashLight;
import com.first.screen.util.FloatWindowManager;
import com.sportscreen.lockscreen.SkateboardParty.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    private Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app code reads, so edits made here reach the app's
     * preference listeners.
     */
    private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    private ActivityController<MainActivity> mActivity;
    private ServiceController<ScreenService> mService;

    /** 像桌面那样启动MainActivity，再启动它所请求的ScreenService */
    private ScreenService startApp() {
        // Checks that the launcher entry is MainActivity before using it, so a wrong launcher
        // declaration fails here.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // setup takes the activity through create, start and resume, and its onCreate calls
        // startService; that recorded intent builds the service, and startCommand(0, 1) passes
        // flags 0 and start id 1.
        mService = Robolectric.buildService(ScreenService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        return mService.get();
    }

    private void send(Intent intent) {
        // Reuses the same service instance and delivers the intent through onStartCommand as a
        // real startService would, then runs the main-looper work it posted.
        mService.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void broadcast(String action, Uri data) {
        mApp.sendBroadcast(new Intent(action, data));
        idle();
    }

    private void idle() {
        // Runs the main-looper tasks due now, including runnables that other threads such as a
        // Timer have posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivity() {
        // Takes the next started activity off the queue; if nothing was started the call throws
        // and the test fails.
        return shadowOf(mApp).getNextStartedActivity().getAction();
    }

    private String lastBroadcast() {
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        // Only the most recent broadcast is read, so each check sees the effect of the latest
        // action.
        return intents.get(intents.size() - 1).getAction();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        if (mActivity != null) {
            mActivity.destroy();
        }
        // The windows outlive the service and activity because they are static, so they are
        // removed here explicitly.
        FloatWindowManager.removeBigWindow(mApp);
        FloatWindowManager.removeSmallWindow(mApp);
    }

    // ---- 启动与锁屏 ----

    private boolean keyguardEnabled() {
        // Reads the keyguard state through a lock obtained from the shadowed KeyguardManager.
        return shadowOf(((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
    }

    private boolean locksOnScreenOff() {
        // Screen-off goes out as a broadcast so it reaches whatever receiver the service
        // registered; the lock screen only counts as shown when the started activity carries
        // key_flag 1.
        broadcast(Intent.ACTION_SCREEN_OFF, null);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        return started != null && started.getIntExtra("key_flag", 0) == 1;
    }

    /**
     * Right after startup with default preferences, the activity's handler is expected in the map,
     * the keyguard disabled, and screen-off expected to lock.
     */
    @Test
    public void startRegistersScreenReceiverAndDisablesKeyguard() {
        startApp();
        assertNotNull(MyApplication.mHandlers.get(MainActivity.class.getName()).get());
        assertFalse(keyguardEnabled());
        assertTrue(locksOnScreenOff());
    }

    @Test
    public void lockScreenFollowsPreferenceAndActions() {
        startApp();
        // The checks that follow the commit expect the service to have reacted to the change
        // without an idle call.
        mPrefs.edit().putBoolean("key_lockscreen_enable", false).commit();
        assertTrue(keyguardEnabled());
        assertFalse(locksOnScreenOff());
        // With the preference off, an explicit register request must still not lock: the
        // preference overrides the action.
        send(ACTION_REGISTER_SCREEN_RECEIVER);
        assertFalse(locksOnScreenOff());
        mPrefs.edit().putBoolean("key_lockscreen_enable", true).commit();
        assertFalse(keyguardEnabled());
        assertTrue(locksOnScreenOff());
        // Unregistering re-enables the keyguard and stops locking even though the preference is
        // on; registering again restores locking.
        send(ACTION_UNREGISTER_SCREEN_RECEIVER);
        assertTrue(keyguardEnabled());
        assertFalse(locksOnScreenOff());
        send(ACTION_REGISTER_SCREEN_RECEIVER);
        assertTrue(locksOnScreenOff());
    }

    // ---- 快捷开关与快捷方式 ----

    private int toggleSetting(String action, String name) {
        // Returns -1 when the setting was never written, so a missing write cannot pass as 0.
        send(action);
        return Settings.System.getInt(mApp.getContentResolver(), name, -1);
    }

    private int toggleGlobal(String action, String name) {
        send(action);
        return Settings.Global.getInt(mApp.getContentResolver(), name, -1);
    }

    @Test
    public void switchesTurnEachWayAndBack() {
        startApp();
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // The starting wifi state is read from the shadow, and the test checks that it flips and
        // then flips back rather than assuming a start value.
        boolean wifiEnabled = wifi.isWifiEnabled();
        send(ACTION_WIFI_TOGGLE);
        assertEquals(!wifiEnabled, wifi.isWifiEnabled());
        send(ACTION_WIFI_TOGGLE);
        assertEquals(wifiEnabled, wifi.isWifiEnabled());
        // These checks assume the shadow adapter starts disabled: the first toggle enables it and
        // the second disables it.
        send(ACTION_BLUETOOTH_TOGGLE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        send(ACTION_BLUETOOTH_TOGGLE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Seeding 0 makes the result fixed: 0 becomes 1 with an airplane-mode-changed broadcast,
        // then 1 returns to 0.
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(1, toggleGlobal(ACTION_AIRPLANE_MODE_TOGGLE, Settings.Global.AIRPLANE_MODE_ON));
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, lastBroadcast());
        assertEquals(0, toggleGlobal(ACTION_AIRPLANE_MODE_TOGGLE, Settings.Global.AIRPLANE_MODE_ON));
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(1, toggleSetting(ACTION_ROTATION_TOGGLE, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(0, toggleSetting(ACTION_ROTATION_TOGGLE, Settings.System.ACCELEROMETER_ROTATION));

        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The do-not-disturb toggle is expected to switch normal to vibrate and back, never to
        // silent.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        send(ACTION_NODISTURB_TOGGLE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        send(ACTION_NODISTURB_TOGGLE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The GPS toggle is expected to open the location source settings instead of changing a
        // value.
        send(ACTION_GPS_TOGGLE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity());
    }

    @Test
    public void switchesFallBackWithoutBluetoothOrMobileDataApi() {
        // Set before startApp so the service finds Bluetooth unavailable from the start and is
        // expected to show the there_is_no_bluetooth toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startApp();
        send(ACTION_BLUETOOTH_TOGGLE);
        assertEquals(mApp.getString(R.string.there_is_no_bluetooth), ShadowToast.getTextOfLatestToast());
        //反射失败时：数据原本开着则不跳转，原本关着则打开设置页面
        send(ACTION_NETWORK_TOGGLE);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // Clearing the active network makes mobile data look off, so the fallback must now open
        // the data roaming settings.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(ACTION_NETWORK_TOGGLE);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextActivity());
    }

    @Test
    public void shortcutsOpenTheirScreens() {
        startApp();
        send(ACTION_CLOCK_SETTING);
        assertEquals(AlarmClock.ACTION_SET_ALARM, nextActivity());
        send(ACTION_DIAL);
        assertEquals(Intent.ACTION_DIAL, nextActivity());
        send(ACTION_CAMERA);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextActivity());
        send(ACTION_CACULATOR);
        // With no calculator package installed in the shadow, the shortcut is expected to target
        // this fixed package.
        assertEquals("com.android.calculator2", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void calculatorFallsBackToStoredPackageThenToast() {
        // A launchable activity in a package whose name contains "calculator" is registered before
        // startApp, so it is in place to be found and stored as the calculator package at startup.
        ComponentName calculator = new ComponentName("com.example.calculator", "com.example.calculator.Main");
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        packages.addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(calculator, launcher);
        // With activity checking on, starting an activity that does not resolve throws, which the
        // service is expected to turn into the there_is_no_caculator toast.
        shadowOf(mApp).checkActivities(true);
        startApp();
        send(ACTION_CACULATOR);
        assertEquals(calculator, shadowOf(mApp).getNextStartedActivity().getComponent());
        // Removing the stored package leaves only the fixed default, which is not installed here.
        mPrefs.edit().remove("pref_key_system_caculator").commit();
        send(ACTION_CACULATOR);
        assertEquals(mApp.getString(R.string.there_is_no_caculator), ShadowToast.getTextOfLatestToast());
    }

    // ---- 手电筒 ----

    private CameraManager addCamera(boolean flash) {
        CameraManager cameras = (CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" gets characteristics whose FLASH_INFO_AVAILABLE is the given flag, the value
        // FlashLight checks.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameras).addCamera("0", characteristics);
        return cameras;
    }

    @Test
    public void flashlightTogglesTorchAndTellsItsState() {
        CameraManager cameras = addCamera(true);
        startApp();
        // Each toggle should switch the torch on camera "0" and broadcast the matching ON or OFF
        // action; the state query re-broadcasts the current state without changing it.
        send(ACTION_FLASHLIGHT_TOGGLE);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(FlashLight.ACTION_FLASHLIHGT_ON, lastBroadcast());
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_ON, lastBroadcast());
        send(ACTION_FLASHLIGHT_TOGGLE);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, lastBroadcast());
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, lastBroadcast());
    }

    @Test
    public void flashlightWithoutCameraOrFlashStaysOff() {
        startApp();
        // The first toggle runs with no camera and the second with a camera lacking flash; neither
        // may flip the state, so the query still reports OFF.
        send(ACTION_FLASHLIGHT_TOGGLE);
        addCamera(false);
        send(ACTION_FLASHLIGHT_TOGGLE);
        send(ACTION_FLASHLIGHT_STATE_QUERY);
        assertEquals(FlashLight.ACTION_FLASHLIHGT_OFF, lastBroadcast());
    }

    // ---- 音乐控制 ----

    /** 设备媒体库中的歌曲：按MusicPlayController查询的列给出标题、歌手、文件 */
    private static final String[][] SONGS = {{"一", "甲", "/sdcard/1.mp3"}, {"二", "乙", "/sdcard/2.mp3"}, {"三", "丙", "/sdcard/3.mp3"}};

    /**
     * Answers every query with the three SONGS rows in array order, ignoring uri, selection and
     * sortOrder; the rows fit because the caller's projection is title, artist, data.
     */
    public static class SongProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] song : SONGS) {
                cursor.addRow(song);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private ScreenService.ScreenLocalBinder startAppWithSongs() {
        // Registered under the media-store authority so the controller's EXTERNAL_CONTENT_URI
        // query reaches SongProvider.
        Robolectric.setupContentProvider(SongProvider.class, MediaStore.AUTHORITY);
        for (String[] song : SONGS) {
            // Each file path gets a 1000 ms duration with no preparation delay, so the shadow
            // player can prepare, start and later complete it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The binder from onBind is the ScreenLocalBinder whose playback state and song info the
        // assertions read.
        return (ScreenService.ScreenLocalBinder) startApp().onBind(new Intent());
    }

    private void assertMusic(ScreenService.ScreenLocalBinder binder, int state, String title) {
        assertEquals(state, binder.getPlaybackState());
        assertEquals(title, binder.getPlayingSongInfo().getString(MediaStore.Audio.Media.TITLE));
    }

    @Test
    public void musicRequestsPlayPauseAndWrapThroughSongs() {
        ScreenService.ScreenLocalBinder binder = startAppWithSongs();
        send(ACTION_PLAY);
        assertMusic(binder, STATE_PLAYING, "一");
        assertEquals("甲", binder.getPlayingSongInfo().getString(MediaStore.Audio.Media.ARTIST));
        send(ACTION_PAUSE);
        assertMusic(binder, STATE_PAUSED, "一");
        send(ACTION_PLAY);
        assertMusic(binder, STATE_PLAYING, "一");
        // From the first of three songs, previous wraps to the third; next then wraps back to the
        // first and the following next moves to the second.
        send(ACTION_PREVIOUS);
        assertMusic(binder, STATE_PLAYING, "三");
        send(ACTION_NEXT);
        assertMusic(binder, STATE_PLAYING, "一");
        send(ACTION_NEXT);
        assertMusic(binder, STATE_PLAYING, "二");
        //一首歌播放完毕后播放下一首
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms, the registered duration, the second song has completed and onCompletion
        // has started the third.
        assertMusic(binder, STATE_PLAYING, "三");
        send(ACTION_STOP);
        // Stop keeps the cursor position, so the title still reads the third song.
        assertMusic(binder, STATE_STOPPED, "三");
    }

    @Test
    public void storageEjectLeavesNoSongsToPlayAndMountLoadsThem() {
        ScreenService.ScreenLocalBinder binder = startAppWithSongs();
        send(ACTION_PLAY);
        // The eject broadcast is expected to stop playback and drop the song list, leaving the
        // title null and making play do nothing.
        broadcast(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard"));
        assertMusic(binder, STATE_STOPPED, null);
        send(ACTION_PLAY);
        assertMusic(binder, STATE_STOPPED, null);
        assertTrue(binder.getPlayingSongInfo().isEmpty());
        // The mount broadcast is expected to load the list again, which starts at its first row.
        broadcast(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        send(ACTION_PLAY);
        assertMusic(binder, STATE_PLAYING, "一");
    }

    @Test
    public void destroyUnregistersReceiversCancelsTimerAndReleasesMusic() throws InterruptedException {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer the shadow creates, so the player the controller made on first
        // play can be inspected after destroy.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startAppWithSongs();
        send(ACTION_PLAY);
        // Destroyed here and nulled so tearDown does not destroy it a second time.
        mService.destroy();
        mService = null;
        // Destroy is expected to unregister all receivers, re-enable the keyguard and release the
        // player, whose shadow then reports END.
        assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
        assertTrue(keyguardEnabled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Runs pending work, removes the ball, then waits and idles again; a timer still running
        // would have recreated the ball, so no window may remain.
        idle();
        FloatWindowManager.removeSmallWindow(mApp);
        Thread.sleep(600);
        idle();
        assertFalse(FloatWindowManager.isWindowShowing());
    }

    // ---- 悬浮球 ----

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 40 times at 50 ms, about two seconds, idling the main looper each time so
        // timer-posted runnables run, then asserts once more so a timeout fails.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private View window(Predicate<View> which) {
        // Reads the views held by the shadow window manager, which are those added through
        // FloatWindowManager.
        ShadowWindowManagerImpl windows = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (which.test(view)) {
                return view;
            }
        }
        return null;
    }

    /** 悬浮球（小悬浮窗） */
    private View ball() {
        // The ball is the only overlay added as a bare ImageView, while the big window is found by
        // its hide_dragball child.
        return window(view -> view instanceof ImageView);
    }

    private View bigWindow() {
        return window(view -> view.findViewById(R.id.hide_dragball) != null);
    }

    /** 等悬浮球出现后点击它 */
    private void tapBall() throws InterruptedException {
        await(() -> ball() != null);
        // Down and up at the same point (5, 5) move 0 px, inside TOUCH_SLOP, so the listener
        // treats them as a tap.
        ball().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void dragBallOpensBigWindowAndFollowsPreference() throws InterruptedException {
        startApp();
        tapBall();
        // The tap has replaced the ball with the big window.
        assertNull(ball());
        // A click on the root closes the big window; the ball is expected back from a later timer
        // run, not at once.
        bigWindow().performClick();
        assertNull(bigWindow());
        await(() -> ball() != null);
        // Turning the preference off is expected to remove every floating window on a later run,
        // and turning it back on returns the ball.
        mPrefs.edit().putBoolean("key_dragball_enable", false).commit();
        await(() -> !FloatWindowManager.isWindowShowing());
        mPrefs.edit().putBoolean("key_dragball_enable", true).commit();
        await(() -> ball() != null);
    }

    @Test
    public void hideButtonRunsServiceInForegroundUntilNotificationTapped() throws InterruptedException {
        startApp();
        tapBall();
        // The hide button starts ScreenService with the foreground action, and the test delivers
        // that recorded intent to the same service instance.
        bigWindow().findViewById(R.id.hide_dragball).performClick();
        send(shadowOf(mApp).getNextStartedService());
        // After waiting through timer runs, the ball is expected to stay hidden while the service
        // runs in the foreground.
        Thread.sleep(600);
        idle();
        assertFalse(FloatWindowManager.isWindowShowing());

        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        // The foreground notification is expected to carry the float_button_is_here title and the
        // click_to_return_screen text.
        assertEquals(mApp.getString(R.string.float_button_is_here), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(mApp.getString(R.string.click_to_return_screen), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        //系统按intent-filter把只有action的意图交给ScreenService
        assertTrue(shadowOf(notification.contentIntent).isService());
        Intent show = shadowOf(notification.contentIntent).getSavedIntent();
        // Resolving through the package manager checks that the declared intent filter routes this
        // action-only intent to ScreenService.
        assertEquals(ScreenService.class.getName(), mApp.getPackageManager().resolveService(show, 0).serviceInfo.name);
        send(show);
        // Delivering that intent is expected to leave the foreground and bring the ball back.
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        await(() -> ball() != null);
    }

    @Test
    public void screenOffClosesBigWindowAndLocks() throws InterruptedException {
        startApp();
        tapBall();
        assertNotNull(bigWindow());
        // The screen-off broadcast is expected both to lock and to close an open big window.
        assertTrue(locksOnScreenOff());
        assertNull(bigWindow());
    }

    // ---- 壁纸下载 ----

    private Cursor downloads() {
        // Queries every download known to the shadow DownloadManager.
        return ((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
    }

    private boolean downloadCompleteLogsFile(long id) {
        // Broadcasts completion for the given id, then checks ScreenService's log tag for a
        // message ending in the wallpaper file name.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ScreenService.class.getSimpleName())) {
            if (item.msg.endsWith("wallpaper.jpg")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wallpaperDownloadIsEnqueuedAndItsCompletionRead() {
        startApp();
        // The action is expected to reach MainActivity through its registered handler, whose
        // message 8 enqueues exactly one request for the wallpaper URL.
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
        Cursor cursor = downloads();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(mApp.getString(R.string.wallpaper_url), cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

        // An unrelated id, id + 1, must not log the file; only the enqueued id does.
        assertFalse(downloadCompleteLogsFile(id + 1));
        assertTrue(downloadCompleteLogsFile(id));
    }

    @Test
    public void wallpaperWithoutMainActivityEnqueuesNothing() {
        startApp();
        // Destroying the activity removes its handler from MyApplication.mHandlers, so the action
        // has nowhere to go and nothing is enqueued.
        mActivity.destroy();
        mActivity = null;
        send(ACTION_DOWNLOAD_SCREEN_WALLPAPER);
        assertEquals(0, downloads().getCount());
    }
}
