/*
 * Lets page JavaScript make HTTP POST and GET calls through the app's ApiFactory and answers
 * through a CompletionHandler. The reply is a JSON object holding "code" plus either "context" or
 * "message". Each call reads url, loading, params and headers from its argument, refills the
 * shared map fields, and sends copies of those maps so a later call cannot change a request
 * already in flight. Successes report code 200 and failures report the subscriber's code and
 * message; an empty url returns -100 without any request. Every subscription is added to
 * mDisposables so the owner can dispose pending requests.
 */
package com.renvizo.xmej.module.web.jsplugin;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;
import com.renvizo.xmej.utils.AESUtil;
import com.renvizo.xmej.utils.Alert;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Java网络请求插件
 */
public class JavaRequestPlugin {
    public static String TAG = JavaRequestPlugin.class.getSimpleName();

    private static final int CODE_URL_MISSING = -100;
    private static final int CODE_SUCCESS = 200;

    /**
     * Overwritten on each call, so these hold only the latest request's values and carry no
     * per-request state.
     */
    private final Map<String, String> mParams=new HashMap<>();
    private final Map<String, String> mHeaders=new HashMap<>();
    private FragmentActivity mActivity;
    private boolean mLoading = true;
    private String mUrl;

    /**
     * getDisposables and setDisposables let the owner read or replace this container; replacing it
     * leaves the subscriptions added to the old one in that old container.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public CompositeDisposable getDisposables() {
        return mDisposables;
    }

    public void setDisposables(CompositeDisposable mDisposables) {
        this.mDisposables = mDisposables;
    }

    public JavaRequestPlugin(FragmentActivity activity) {
        this.mActivity = activity;
    }

    @JavascriptInterface
    public void post(Object args, CompletionHandler<JSONObject> handler) {
        // The argument must already be a JSONObject. A missing url becomes "", and a missing
        // loading flag defaults to true.
        JSONObject json = (JSONObject)args;
        mUrl = json.optString("url", "");
        mLoading = json.optBoolean("loading", true);
        JSONObject params = json.optJSONObject("params");
        JSONObject headers = json.optJSONObject("headers");
        // 只记录参数名，避免把密码等写入日志
        Log.d(TAG, "post params = " + (params == null ? null : params.names()));
        mParams.clear();
        mParams.putAll(toStringValueMap(params));
        mHeaders.clear();
        mHeaders.putAll(toStringValueMap(headers));

        if (TextUtils.isEmpty(mUrl)) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", CODE_URL_MISSING);
                result.put("message", "url 不能为空");
            } catch (JSONException e) {}
            handler.complete(result);
            return;
        }
        // For URLs containing "xiaoxi/mima", the password parameter is encrypted with AESUtil and
        // the map is rebuilt from the updated params. If params has no password key, the
        // JSONException is printed and the request goes out with the values copied earlier.
        if (mUrl.contains("xiaoxi/mima")) {
            try {
                String password = AESUtil.encrypt(params.getString("password"));
                params.put("password", password);
                mParams.clear();
                mParams.putAll(toStringValueMap(params));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The subscriber receives mActivity and mLoading as they are at this moment; the fresh
        // HashMap copies decouple the request from the shared fields.
        Disposable disposable = ApiFactory.getInstance().post(mUrl, new HashMap<>(mParams), new HashMap<>(mHeaders), new ProgressSubscriber<String>(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String response) {
                JSONObject json = new JSONObject();

                // Trimming keeps leading whitespace from hiding a starting "{" or "[".
                if (!TextUtils.isEmpty(response)) {
                    response = response.trim();
                }
                Log.d(TAG, "response = " + response);
                try {
                    json.put("code", CODE_SUCCESS);
                    // The first character picks the shape: {"a":1} becomes a nested object, [1,2]
                    // an array, and ok stays a string. If parsing fails, the raw text is stored in
                    // context instead, so the code is still 200.
                    if (response.startsWith("{")) {
                        json.put("context", new JSONObject(response));
                    } else if (response.startsWith("[")) {
                        json.put("context", new JSONArray(response));
                    } else {
                        json.put("context",response);//应答非JSON数据，直接作为字符串返回
                    }
                } catch (JSONException e) {
                    try {//如果是非 JSON 字符串也直接给到 context 里面
                        json.put("context",response);
                    } catch (JSONException e1) {}
                }
                handler.complete(json);
            }
            @Override
            public void onError(int code, String message) {
                // The error is shown as a short alert and is also returned to the page, so the
                // page gets a reply on every path.
                Alert.getInstance().showShort(message);
                JSONObject json = new JSONObject();
                try {
                    json.put("code",code);
                    json.put("message",message);
                } catch (JSONException e) {}
                handler.complete(json);
            }
            }, mActivity, mLoading));
        mDisposables.add(disposable);
    }


    /**
     * Same flow as post, without the password encryption step and without the log of parameter
     * names.
     */
    @JavascriptInterface
    public void get(Object args, CompletionHandler<JSONObject> handler) {
        JSONObject json = (JSONObject)args;
        mUrl = json.optString("url", "");
        mLoading = json.optBoolean("loading", true);
        JSONObject params = json.optJSONObject("params");
        JSONObject headers = json.optJSONObject("headers");
        mParams.clear();
        mParams.putAll(toStringValueMap(params));
        mHeaders.clear();
        mHeaders.putAll(toStringValueMap(headers));

        if (TextUtils.isEmpty(mUrl)) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", CODE_URL_MISSING);
                result.put("message", "url 不能为空");
            } catch (JSONException e) {}
            handler.complete(result);
            return;
        }

        Disposable disposable = ApiFactory.getInstance().get(mUrl, new HashMap<>(mParams), new HashMap<>(mHeaders), new ProgressSubscriber<String>(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String response) {
                JSONObject json = new JSONObject();

                if (!TextUtils.isEmpty(response)) {
                    response = response.trim();
                }
                Log.d(TAG, "response = " + response);
                try {
                    json.put("code", CODE_SUCCESS);
                    if (response.startsWith("{")) {
                        json.put("context", new JSONObject(response));
                    } else if (response.startsWith("[")) {
                        json.put("context", new JSONArray(response));
                    } else {
                        json.put("context",response);//应答非JSON数据，直接作为字符串返回
                    }
                } catch (JSONException e) {
                    try {//如果是非 JSON 字符串也直接给到 context 里面
                        json.put("context",response);
                    } catch (JSONException e1) {}
                }
                handler.complete(json);
            }
            @Override
            public void onError(int code, String message) {
                Alert.getInstance().showShort(message);
                JSONObject json = new JSONObject();
                try {
                    json.put("code",code);
                    json.put("message",message);
                } catch (JSONException e) {}
                handler.complete(json);
            }
        }, mActivity, mLoading));
        mDisposables.add(disposable);
    }

    /**
     * Builds a flat String map with optString, so numbers and booleans become text; for example,
     * {"page":1} gives page="1". A null input yields an empty map, which is how absent params or
     * headers are sent.
     */
    private static Map<String, String> toStringValueMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = json.optString(key,null);
                if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

}
