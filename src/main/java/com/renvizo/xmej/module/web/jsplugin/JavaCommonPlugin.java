/*
 * Exposes methods that page JavaScript can call, each marked @JavascriptInterface, for user data,
 * payments, a Bluetooth gate opener, a register screen and logout. All of them act on the activity
 * and WebView passed to the constructor. Most take an Object and use its toString() text as a bill
 * id or as JSON; empty text shows a toast and returns early. The Alipay result arrives through
 * mHandler and the TFPay result through a callback, and either may move the WebView back or to a
 * result URL. openDoor casts the activity to both BaseActivity and HomeActivity, so the host must
 * be both.
 */
package com.renvizo.xmej.module.web.jsplugin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.cgnb.tfpay.api.contract.TFPayCallback;
import com.cgnb.tfpay.api.imp.TFPayFactory;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import cn.com.milevia.rfBleService.OnCompletedListener;
import com.ixbenor.baselibrary.mvp.BaseActivity;
import com.renvizo.xmej.entity.LoginResult;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.module.register.activity.RegisterActivity;
import com.renvizo.xmej.pay.alipay.PayResult;
import com.renvizo.xmej.pay.utils.PayUtils;
import com.renvizo.xmej.utils.PandaUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java通用Api插件
 */
public class JavaCommonPlugin {
    private static String TAG = JavaCommonPlugin.class.getSimpleName();

    private FragmentActivity activity;
    private WebView webView;
    /**
     * The activity is used to start payments and screens; the WebView is the one the payment
     * result handlers navigate.
     */
    public JavaCommonPlugin(FragmentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public JSONObject userInfo(Object args) {
        JSONObject jsonObject = new JSONObject();
        LoginResult.User loginUser = PandaUtil.getUserInfo();
        try {
            jsonObject = new JSONObject(GsonUtils.toJson(loginUser));
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.dTag(TAG, "json解析错误");
        }
        return jsonObject;
    }


    /**
     * 支付宝支付
     *
     * @param args billId
     */
    @JavascriptInterface
    public void aliPay(Object args) {
        String billId = args.toString();
        if(TextUtils.isEmpty(billId)){
            ToastUtils.showLong("账单id为空");
            LogUtils.dTag(TAG, "账单id为空");
            return;
        }
        LogUtils.dTag(TAG, "账单id = " + billId);
        // PayUtils posts the outcome to mHandler with what set to SDK_PAY_FLAG, so the result is
        // handled there rather than in this method.
        PayUtils.aliPay(activity, billId, mHandler);
    }


    @JavascriptInterface
    public void weChatPay(Object args) {
        String orderJson = args.toString();
        LogUtils.dTag(TAG, "微信支付账单 = " + orderJson);
        if (TextUtils.isEmpty(orderJson)) {
            ToastUtils.showLong("支付信息为空");
            LogUtils.dTag(TAG, "微信支付信息为空");
            return;
        }
        // The five signed fields partnerid, prepayid, noncestr, timestamp and sign come from the
        // page's order JSON. A missing key throws JSONException before sendReq, so nothing is sent
        // and a parse-error toast is shown.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        JSONObject json;
        try {
            json = new JSONObject(orderJson);
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = "Sign=WXPay";
            req.sign = json.getString("sign");
            boolean sent = msgApi.sendReq(req);
            if (!sent) {
                ToastUtils.showLong("未找到应用");
            }
            LogUtils.dTag(TAG, "微信发起支付 = " + sent);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showLong("数据解析错误");
            LogUtils.dTag(TAG, "json解析错误");
        }
    }


    /**
     * 支付宝支付回调
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PayUtils.SDK_PAY_FLAG:
                    // 解析支付宝支付结果
                    PayResult payResult = new PayResult((String) msg.obj);
                    // Status codes are compared as strings. "9000" toasts success and steps the
                    // WebView back one page; "8000" means the result is still being confirmed.
                    // "4000", "5000" and "6001" map to busy, duplicate request and cancelled, and
                    // any other value, including null, gets the generic failure toast.
                    String resultStatus = payResult.getResultStatus();
                    LogUtils.dTag(TAG, "payResult = " + payResult.toString());

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ToastUtils.showLong("缴费成功!");
                        webView.goBack();

                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtils.showLong("支付宝缴费结果确认中");
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            ToastUtils.showLong("系统繁忙，订单支付失败");
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            ToastUtils.showLong("重复请求");
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            ToastUtils.showLong("取消支付");
                        } else {
                            ToastUtils.showLong("支付宝缴费失败");
                        }
                    }
                    break;
            }
        }
    };


    //  ------------------------------- 天府银行支付 ------------------------------------

    /**
     * 天府银行支付
     *
     * @param orderInfo 支付信息
     */
    @JavascriptInterface
    public void TFPay(Object orderInfo) {
        // The page sends JSON with "url", the page to load after the payment, and "payinfo", the
        // payload handed to TFPayFactory; both keys are required before pay is called.
        String orderJson = orderInfo.toString();
        LogUtils.dTag(TAG, "天府支付账单 = " + orderJson);
        if (TextUtils.isEmpty(orderJson)) {
            ToastUtils.showLong("支付信息为空");
            LogUtils.dTag(TAG, "天府支付信息为空");
            return;
        }
        JSONObject json;
        String url;
        String pay_info;
        try {
            json = new JSONObject(orderJson);
            url = json.getString("url");
            pay_info = json.getString("payinfo");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showLong("数据解析错误");
            LogUtils.dTag(TAG, "tfpay解析错误");
            return;
        }
        TFPayFactory.getInstance().pay(activity, pay_info, new TFPayCallback() {
            @Override
            public void onPayResult(Intent data) {

                // The result arrives as the retCode and retMsg extras. The first switch maps
                // retCode to a small status number, and the second decides what to do with it.
                String rsp = data.getExtras().getString("retCode");
                String errmsg = data.getExtras().getString("retMsg");

                int status;
                switch (rsp) {//将rsp字符串转换成状态码
                    case "success"://支付成功
                        status = 0;
                        break;
                    case "cancel"://支付取消
                        status = 3;
                        break;
                    case "unknown"://支付结果未知
                        status = 4;
                        break;
                    case "fail"://支付失败
                        status = 2;
                        break;
                    case "processing"://正在支付
                        status = 1;
                        break;
                    default:
                        status = -1;
                        break;
                }
                // Success and failure both load the result url, with the toast shown before or
                // after the load. Processing does nothing, and cancel and unknown are only logged.
                // An unrecognised retCode becomes -1, which matches no case, so nothing happens.
                switch (status) {
                    case 0://支付成功
                        ToastUtils.showLong(errmsg);
                        webView.loadUrl(url);
                        break;
                    case 1://正在支付
                        break;
                    case 2://支付失败
                        webView.loadUrl(url);
                        ToastUtils.showLong(errmsg);
                        break;
                    case 3://支付取消
                    case 4://支付结果未知
                        LogUtils.dTag(TAG, "失败信息：" + errmsg);
                        break;
                }
            }
        });
    }


    /**
     * 道闸开门
     *
     * @param args password
     */
    @JavascriptInterface
    public void openDoor(Object args) {
        LogUtils.dTag(TAG, "点击蓝牙开门");

        // The JSON must hold password, damenmac, access_id, lid, bid and userId; a missing key
        // throws JSONException, so no open is attempted and no report is sent.
        String str = args.toString();
        if (TextUtils.isEmpty(str)) {
            ToastUtils.showLong("开门信息为空");
            LogUtils.dTag(TAG, "开门信息为空");
            return;
        }
        JSONObject json;
        // A new map for each call, filled by the completion listener and handed to the report, so
        // separate taps do not share entries.
        Map<String, String> params = new HashMap<>();
        try {
            json = new JSONObject(str);
            // The cast happens before any Bluetooth check, so the hosting activity must be a
            // BaseActivity even when Bluetooth is unavailable.
            BaseActivity baseactivity = (BaseActivity) activity;
            String password = json.getString("password");
            final String damenmac = json.getString("damenmac");
            LogUtils.dTag(TAG, "damenmac = " + damenmac);

            String access_id = json.getString("access_id");
            String lid = json.getString("lid");
            String bid = json.getString("bid");
            String user_id = json.getString("userId");

            // damenmac is a hex string such as "AA BB 01", turned into raw bytes for the open call
            // and echoed back to the listener.
            byte[] mac = hexStringToByteArray(damenmac);
            //发起开门
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, or with an adapter that is switched off, the method returns here
            // after a toast, and no report is sent.
            if (bluetoothAdapter == null) {
                ToastUtils.showLong("该设备不支持蓝牙");
                return;
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    ToastUtils.showLong("蓝牙未开启");
                    return;
                }
            }
            // 门的应答（OnCompleted 的状态）到来后提示并上报；未能发起开门时按发起的返回码
            OnCompletedListener report = new OnCompletedListener() {
                @Override
                public void OnCompleted(byte[] deviceMac, int result, Integer battery) {
                    // Every remark starts with "Android_" so the report names the platform, while
                    // the toast drops those eight characters. Results 0 to 4 set is_success; for
                    // any other code the remark stays the bare prefix, the toast text is empty and
                    // is_success is left unset.
                    String remark = "Android_";
                    switch (result) {
                        case 0: {//成功
                            remark += "开门成功";
                            params.put("is_success","1");
                            break;
                        }
                        case 1: {//设备端应答开门密码错误
                            remark += "失败，设备端应答开门密码错误";
                            params.put("is_success","0");
                            break;
                        }
                        case 2: {//蓝牙异常断开或者连接失败
                            remark += "失败，蓝牙异常断开或连接失败";
                            params.put("is_success","0");
                            break;
                        }
                        case 3: {//重试次数限制或超时结束
                            remark += "失败，重试次数限制或超时结束";
                            params.put("is_success","0");
                            break;
                        }
                        case 4: {//失败，未知数据异常
                            remark += "失败，未知数据异常";
                            params.put("is_success","0");
                            break;
                        }
                    }

                    // 去掉 "Android_" 前缀后提示
                    ToastUtils.showLong(remark.substring(8));

                    params.put("remark", remark);
                    params.put("access_id", access_id);
                    params.put("lid", lid);
                    params.put("bid", bid);
                    params.put("user_id", user_id);

                    LogUtils.d(TAG, "开门报告：is_success = " + params.get("is_success") + " ,remark = " + remark + " ,access_id=" + access_id + ",lid=" + lid + ",bid=" + bid + ",user_id=" + user_id);
                    // The report goes through HomeActivity, so this path also needs the activity
                    // to be a HomeActivity.
                    HomeActivity homeactivity = (HomeActivity) activity;
                    homeactivity.openDoorReport(params);
                }
            };
            // A return of 0 means the attempt started, and the listener fires later with the
            // gate's answer. Any other start code is passed straight to the listener as the
            // result; for example, 2 is reported as a Bluetooth disconnect or connection failure.
            int start = baseactivity.openDoor(password, mac, report);
            if (start != 0) {
                report.OnCompleted(mac, start, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.dTag(TAG, "json解析错误");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            LogUtils.dTag(TAG, "mac地址转换错误");
        }


    }

    //十六进制String转成byte数组
    public static byte[] hexStringToByteArray(String s) {
        // Spaces are removed first, then each pair of hex digits becomes one byte, with the first
        // digit shifted left by four: "0A 1F" gives {0x0A, 0x1F}. The digit count must be even,
        // because charAt(i + 1) is read for every pair.
        String str = s.replaceAll(" ", "");
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    @JavascriptInterface
    public void startRegisterPage(Object args) {
        String str = args.toString();
        if (TextUtils.isEmpty(str)) {
            ToastUtils.showLong("电话信息为空");
            LogUtils.dTag(TAG, "电话信息为空");
            return;
        }
        LogUtils.dTag(TAG, "content = " + str);
        JSONObject json = null;
        try {
            // If the text is not valid JSON, the error is logged and the register screen is not
            // opened. Otherwise the stored login_phone value is sent to RegisterActivity with flag
            // 2.
            json = new JSONObject(str);
            SPUtils preferences = SPUtils.getInstance("default_prefs");
            String phone = preferences.getString("login_phone");
            LogUtils.dTag(TAG, "phone = " + phone);
            Intent intent = new Intent();
            intent.putExtra("flag", 2);
            intent.putExtra("phone", phone);
            RegisterActivity.Companion.start(activity,intent);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.dTag(TAG, "json解析错误");
        }

    }



    // ----------------------------- 清除登录信息并跳转到登录界面 -------------------------------
    @JavascriptInterface
    public void loginOut(Object args) {
        // Clears the saved user and blanks login_phone before opening the login screen, then
        // finishes this activity so it is removed from the back stack.
        Intent intent = new Intent(activity, LoginActivity.class);
        PandaUtil.clearUserInfo();
        SPUtils preferences = SPUtils.getInstance("default_prefs");
        preferences.put("login_phone", "");
        activity.startActivity(intent);
        activity.finish();
    }

}
