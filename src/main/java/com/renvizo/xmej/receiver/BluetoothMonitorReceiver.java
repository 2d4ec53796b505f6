/*
 * Acts on Bluetooth adapter state broadcasts for the activity passed in when the receiver is
 * built. STATE_ON calls init(null) on the activity's rfBleKey, and STATE_OFF calls free(). Both do
 * nothing while rfBleKey is null, and other actions and intermediate states are ignored.
 */
package com.renvizo.xmej.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.LogUtils;
import com.ixbenor.baselibrary.mvp.BaseActivity;

/**
 * 监听蓝牙开关：关闭时释放开门钥匙，打开时重新初始化（重新扫描）
 */
public class BluetoothMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothMonitorReceiver";

    private BaseActivity activity;

    public BluetoothMonitorReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // ERROR is the fallback when the extra is missing. No case matches it, so such an intent
        // has no effect, and neither do the TURNING_ON or TURNING_OFF states.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                LogUtils.dTag(TAG, "蓝牙已打开");
                if (activity.rfBleKey != null) {
                    activity.rfBleKey.init(null);
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                LogUtils.dTag(TAG, "蓝牙已关闭");
                if (activity.rfBleKey != null) {
                    activity.rfBleKey.free();
                }
                break;
        }
    }
}
