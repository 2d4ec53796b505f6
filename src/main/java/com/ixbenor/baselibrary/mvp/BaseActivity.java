/*
 * Base activity that inflates a subclass layout and can bind a BLE door-opening service.
 * initOpenDoor asks for location permissions where they are needed and binds BleService. Binding
 * also follows a granted permission result. When the service connects, mServiceConnection stores
 * the service and its RfBleKey, prompts for location settings if both providers are off,
 * initialises the key and attaches listeners. openDoor only reaches the key after that connection
 * has set rfBleKey.
 */
package com.ixbenor.baselibrary.mvp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.milevia.rfBleService.BleDevContext;
import cn.com.milevia.rfBleService.BleService;
import cn.com.milevia.rfBleService.OnCompletedListener;
import cn.com.milevia.rfBleService.OnPasswordWriteListener;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    public Activity mActivity;
    protected ImmersionBar immersionBar;
    /**
     * Set on connect and cleared on disconnect. rfBleKey is not cleared then, so openDoor keeps
     * using the last key.
     */
    public BleService mService;
    /**
     * Assigned only in initOpenDoor on API 23+ and read on connect on API 23+. Binding must
     * therefore go through initOpenDoor first.
     */
    public LocationManager lm;
    public BleService.RfBleKey rfBleKey = null;
    /** Set by openDoor when the key starts an opening; told that opening's status once. */
    private OnCompletedListener openDoorListener;
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BleService.LocalBinder) rawBinder).getService();
            rfBleKey = mService.getRfBleKey();
            // If neither GPS nor network location is enabled, this opens the location source
            // settings with request code 1. The setup below continues without waiting for that
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gps && !network) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1);
                }
            }
            rfBleKey.init(null);
            rfBleKey.setOnCompletedListener(new OnCompletedListener() {
                @Override
                public void OnCompleted(byte[] mac, final int result, Integer battery) {
                    // Results are handled on the UI thread. The opening openDoor started is told
                    // its status; code 5 also shows a connection-timeout toast and code 8 a
                    // device-found toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (openDoorListener != null) openDoorListener.OnCompleted(mac, result, battery);
                            openDoorListener = null;
                            switch (result) {
                                case 0:
                                    return;
                                case 5:
                                    ToastUtils.showLong("连接超时,请稍后再试");
                                    return;
                                case 8:
                                    Toast.makeText(getApplicationContext(), "已搜索到蓝牙设备", Toast.LENGTH_SHORT).show();
                                    return;
                                default:
                                    return;
                            }
                        }
                    });
                }
            });
            rfBleKey.setOnPasswordWriteListener(new OnPasswordWriteListener() {
                @Override
                public void OnPasswordWrite(byte[] pk, int retCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
            rfBleKey.setOnBleDevListChangeListener(new BleService.OnBleDevListChangeListener() {
                @Override
                public void onNewBleDev(BleDevContext dev) {
                }

                @Override
                public void onUpdateBleDev(BleDevContext dev) {
                }
            });
            LogUtils.dTag(TAG, "已启动开门服务");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    protected abstract int setLayoutId();

    protected void initViews() {
    }

    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this;
        // setLayoutId is called twice. Returning -1 skips setContentView and also both initViews
        // and initData, so a subclass without a layout gets neither hook.
        if (setLayoutId() != -1) {
            setContentView(setLayoutId());
            initViews();
            initData();
        }
        if (isImmersionBarEnabled()) {
            immersionBar = ImmersionBar.with(this);
            immersionBar.init();
        }
    }

    /**
     * On API 23+ it stores the LocationManager. If coarse location is not granted (0 means
     * granted), it requests both location permissions with code 1 and leaves binding to
     * onRequestPermissionsResult. Otherwise it binds at once with BIND_AUTO_CREATE (1). Below API
     * 23 it binds directly and lm stays null.
     */
    public void initOpenDoor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            } else {
                bindService(new Intent(getApplicationContext(), BleService.class), this.mServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
        }
        bindService(new Intent(getApplicationContext(), BleService.class), this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the key's start code for mac, 60 and keyVendor (0: started); after a start, listener
     * is told the door's status on the UI thread. Before the service connects, rfBleKey is null and
     * 4 is returned without any call.
     */
    public int openDoor(String keyVendor, byte[] mac, OnCompletedListener listener) {
        if (this.rfBleKey != null) {
            int ret = this.rfBleKey.openDoor(mac, 60, keyVendor);
            if (ret == 0) openDoorListener = listener;
            LogUtils.d(TAG, "开门状态码 = " + ret);
            return ret;
        }
        LogUtils.d(TAG, "rfBleKey = null");
        return 4;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result is checked, and that is the coarse permission requested
                // first. An empty array counts as denial and shows a toast instead of binding.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showLong("权限被拒绝");
                    LogUtils.e("-------->", "授权请求被拒绝");
                    return;
                } else {
                    bindService(new Intent(getApplicationContext(), BleService.class), this.mServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each presenter observes this activity's lifecycle, so its onDestroy runs when the activity
     * is destroyed.
     */
    protected void attachPresenter(BasePresenter... presenters) {
        for (BasePresenter basePresenter : presenters) {
            getLifecycle().addObserver(basePresenter);
        }
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }
}
