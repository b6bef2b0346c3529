/*
 * Toggles the torch on the first camera whose characteristics report FLASH_INFO_AVAILABLE, flips
 * an in-memory on/off flag and broadcasts the ON or OFF action for the new state. The flag is the
 * only record of the state. Below API 23, with no flash-capable camera, or on
 * CameraAccessException the call changes nothing and only logs or prints the error, leaving the
 * flag as it was.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * 手电筒：通过带闪光灯的摄像头打开或关闭手电筒，并广播新的状态
 */
public class FlashLight {
    private static final String TAG = FlashLight.class.getSimpleName();
    public static final String ACTION_FLASHLIHGT_ON  = "com.first.screen.util.FlashLight.ACTION_FLASHLIGHT_ON";
    public static final String ACTION_FLASHLIHGT_OFF = "com.first.screen.util.FlashLight.ACTION_FLASHLIGHT_OFF";

    private Context mContext;
    private boolean mIsWorking = false;

    public FlashLight(Context context) {
        mContext = context;
    }

    public boolean isWorking() {
        return mIsWorking;
    }

    public void toggle() {
        //手电筒需要Android 6.0的CameraManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cameraManager.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    // The torch is set to the opposite of the flag before the flag flips, so if
                    // setTorchMode throws, the flag and the broadcast are both skipped.
                    cameraManager.setTorchMode(id, !mIsWorking);
                    mIsWorking = !mIsWorking;
                    mContext.sendBroadcast(new Intent(mIsWorking ? ACTION_FLASHLIHGT_ON : ACTION_FLASHLIHGT_OFF));
                    return;
                }
            }
            LogUtil.d(TAG, "no camera with flash");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
