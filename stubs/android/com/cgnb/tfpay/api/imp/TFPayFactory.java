// Stand-in for the TFPay (bank payment) SDK's TFPayFactory (billing). No payment is made here:
// pay answers unpaid, calling back on the main thread with retCode "cancel" and retMsg "支付取消".
package com.cgnb.tfpay.api.imp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cgnb.tfpay.api.contract.TFPayCallback;

public class TFPayFactory {
    private static final TFPayFactory INSTANCE = new TFPayFactory();

    private TFPayFactory() {
    }

    public static TFPayFactory getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, String payInfo, final TFPayCallback callback) {
        Log.d("TFPayFactory", "pay from " + activity.getClass().getSimpleName() + ", not paid");
        final Intent data = new Intent();
        data.putExtra("retCode", "cancel");
        data.putExtra("retMsg", "支付取消");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(data);
            }
        });
    }
}
