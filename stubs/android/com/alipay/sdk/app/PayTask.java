// Stand-in for the Alipay SDK's PayTask (billing). No payment is made here: pay answers unpaid,
// with the result string "resultStatus={6001};memo={...};result={}" (6001 = cancelled by user).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String pay(String orderInfo, boolean showLoading) {
        Log.d("PayTask", "pay from " + activity.getClass().getSimpleName() + ", not paid");
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
