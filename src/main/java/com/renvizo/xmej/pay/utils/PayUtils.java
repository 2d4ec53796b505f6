/*
 * Runs an Alipay payment off the main thread. PayTask.pay blocks until the payment flow ends, so
 * aliPay starts a new thread for it. The raw result string comes back through the caller's Handler
 * as a message whose what is SDK_PAY_FLAG.
 */
package com.renvizo.xmej.pay.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

public class PayUtils {

    public static final int SDK_PAY_FLAG = 1;

    //支付宝支付
    public static void aliPay(final Activity activity, final String payInfo, final Handler handler) {
        Runnable payInfoRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payInfoRunnable);
        payThread.start();
    }

}
