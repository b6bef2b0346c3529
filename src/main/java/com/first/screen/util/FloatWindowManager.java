/*
 * Manages two overlay windows kept in static fields: a draggable ball image (the small window) and
 * a full-screen inflated layout (the big window). Dragging the ball moves it by updating shared
 * layout params; a tap that stays within the slop removes the ball and opens the big window.
 * Clicking the big window closes it, and its hide button asks ScreenService to stay in the
 * foreground before closing. Every create and remove is guarded by a null check, so repeated calls
 * do nothing, and because the state is static every caller shares the same two windows.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.first.screen.service.ScreenService;
import com.sportscreen.lockscreen.SkateboardParty.R;

/**
 * 悬浮窗管理：小悬浮窗是可拖动的悬浮球，点击后换成大悬浮窗
 */
public class FloatWindowManager {
    /**
     * Pixel tolerance on each axis: a release less than 10 px from the press in both x and y
     * counts as a tap, so moving 9 px opens the big window and moving 10 px does not.
     */
    private static final int TOUCH_SLOP = 10;
    private static View mSmallWindow = null;
    private static View mBigWindow = null;
    /**
     * Created once and reused across removals, so a recreated ball reappears where it was last
     * dragged rather than back at the top-left corner.
     */
    private static WindowManager.LayoutParams mSmallParams = null;

    public static boolean isWindowShowing() {
        return mSmallWindow != null || mBigWindow != null;
    }

    public static void createSmallWindow(final Context context) {
        if (mSmallWindow != null) {
            return;
        }
        final WindowManager windowManager = getWindowManager(context);
        if (mSmallParams == null) {
            mSmallParams = newLayoutParams(WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ImageView ball = new ImageView(context.getApplicationContext());
        ball.setImageResource(R.drawable.dragball_normal);
        //拖动时移动悬浮球，原地抬起时打开大悬浮窗
        ball.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX, mDownY;
            private int mStartX, mStartY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        // The start position is captured at press time so each move sets an
                        // absolute offset from the press instead of adding up deltas; a press at
                        // raw (100,100) with the ball at (20,30) followed by a move to (150,90)
                        // places it at (70,20).
                        mStartX = mSmallParams.x;
                        mStartY = mSmallParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mSmallParams.x = mStartX + (int) (event.getRawX() - mDownX);
                        mSmallParams.y = mStartY + (int) (event.getRawY() - mDownY);
                        windowManager.updateViewLayout(v, mSmallParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(event.getRawX() - mDownX) < TOUCH_SLOP && Math.abs(event.getRawY() - mDownY) < TOUCH_SLOP) {
                            removeSmallWindow(context);
                            createBigWindow(context);
                        }
                        break;
                }
                // Consuming every event keeps the view receiving the MOVE and UP events that
                // follow a DOWN.
                return true;
            }
        });
        windowManager.addView(ball, mSmallParams);
        mSmallWindow = ball;
    }

    public static void removeSmallWindow(Context context) {
        if (mSmallWindow != null) {
            // Uses the application context's WindowManager, the same one the view was added
            // through.
            getWindowManager(context).removeView(mSmallWindow);
            mSmallWindow = null;
        }
    }

    public static void createBigWindow(final Context context) {
        if (mBigWindow != null) {
            return;
        }
        // Inflated with a null parent, so the layout root's own size attributes do not apply and
        // newLayoutParams supplies the full-screen size.
        mBigWindow = View.inflate(context.getApplicationContext(), R.layout.float_window_big, null);
        //点击大悬浮窗的其他地方时关闭它
        mBigWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBigWindow(context);
            }
        });
        //隐藏悬浮球，让服务以前台方式运行
        mBigWindow.findViewById(R.id.hide_dragball).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks ScreenService to run in the foreground for the drag ball; the big window is
                // closed right after, however the service handles the request.
                context.startService(new Intent(context, ScreenService.class).setAction(ScreenService.ACTION_STAY_FOREGROUND_FOR_DRAGBALL));
                removeBigWindow(context);
            }
        });
        // MATCH_PARENT on both sides makes the big window cover the screen, so taps not consumed
        // by a child reach the root click listener and close it.
        getWindowManager(context).addView(mBigWindow, newLayoutParams(WindowManager.LayoutParams.MATCH_PARENT));
    }

    public static void removeBigWindow(Context context) {
        if (mBigWindow != null) {
            getWindowManager(context).removeView(mBigWindow);
            mBigWindow = null;
        }
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static WindowManager.LayoutParams newLayoutParams(int size) {
        // TYPE_PHONE draws the view above other apps, FLAG_NOT_FOCUSABLE leaves key input with
        // whatever is beneath, and RGBA_8888 allows a translucent background.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }
}
