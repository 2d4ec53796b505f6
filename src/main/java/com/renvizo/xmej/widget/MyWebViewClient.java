/*
 * Decides where each WebView navigation goes. Both shouldOverrideUrlLoading overloads apply the
 * same checks in order. Tel links open the dialer, a fixed close address loads the mine page, and
 * any close.html loads the home page. A mall address without lng is held until a location fix
 * arrives, and anything else is loaded in the same WebView. The held address and WebView sit in
 * tf_url and mView, which callBack reads to reload the address with coordinates appended.
 */
package com.renvizo.xmej.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.gms.maps.model.LatLng;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.utils.LocationUtil;

public class MyWebViewClient extends WebViewClient {

    private static String TAG = "MyWebViewClient";

    private String tf_url;
    private WebView mView;

    /**
     * This flag is read on every navigation. Changing it switches the mall host checked in routing
     * and the home and mine pages loaded by go2Home and go2Mine.
     */
    public static boolean TF_TEST = false; // false 为正式地址 true 为测试地址

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= 21) {
            Uri url = request.getUrl();

            String urlStr = url.toString();
            LogUtils.d(TAG, "1url = " + url.toString());
            //拨打电话
            if (url.getScheme().contains("tel")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(url);
                view.getContext().startActivity(intent);
                return true;
            }

            if (urlStr.equals("http://portal.example/api/user/close")){
                go2Mine(view);
                // The mine page has been loaded instead, so true keeps the WebView from going on
                // to the close address.
                return true;
            }

            // The match can be anywhere in the address, so any page named close.html sends the
            // user to the home page.
            if (urlStr.contains("close.html")) {
                go2Home(view);
                return true;
            }

            // The lng test stops the rebuilt address from callBack, which contains lng, from being
            // caught here again and starting another location lookup.
            if (urlStr.contains(TF_TEST ? "https://e.etest.mall.example" : "https://buy.mall.example") && !urlStr.contains("lng")) {
                // The WebView must be hosted by HomeActivity; any other context makes this cast
                // throw.
                HomeActivity context = (HomeActivity) view.getContext();
                mView = view;
                tf_url = urlStr;
                //定位逻辑判断
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Location permission is requested with request code 100 only when neither
                    // fine nor coarse permission is held. This path loads nothing, and only
                    // callBack in this class loads the saved address.
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        context.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    }else {
                        LocationUtil.getCurrentLocation(context, callBack);
                    }
                }
                return true;
            }


            // Other addresses are loaded in this same WebView instead of being handed to another
            // app.
            view.loadUrl(url.toString());
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.d(TAG, "2url = " + url);
        //拨打电话
        if (url.startsWith("tel:")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        }

        if (url.equals("http://portal.example/api/user/close")){
            go2Mine(view);
            return true;
        }

        if (url.contains("close.html")) {
            go2Home(view);
            return true;
        }

        if (url.contains(TF_TEST ? "https://e.etest.mall.example" : "https://buy.mall.example") && !url.contains("lng")) {
            HomeActivity context = (HomeActivity) view.getContext();
            mView = view;
            tf_url = url;
            //定位逻辑判断
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    context.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }else {
                    LocationUtil.getCurrentLocation(context, callBack);
                }
            }
            return true;
        }
        view.loadUrl(url);
        return true;
    }

    /**
     * Both URL handlers share this callback, which reads the most recently saved tf_url and mView.
     * If a second mall address arrives before the fix, the later one is the one loaded.
     */
    public LocationUtil.LocationCallBack callBack = new LocationUtil.LocationCallBack() {
        @Override
        public void onSuccess(Location location) {
            // A null fix only shows a failure toast and leaves the held mall page unloaded.
            if (location == null) {
                ToastUtils.showLong("定位失败");
                LogUtils.dTag(TAG, "未获取到定位数据");
                return;
            }

            LogUtils.dTag(TAG, "经度: " + location.getLongitude() + " 纬度: " + location.getLatitude());
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            LatLng convertLatLng = LocationUtil.transformFromWGSToGCJ(latLng);
            LogUtils.dTag(TAG, "转换后经度: " + convertLatLng.longitude + " 转换后纬度: " + convertLatLng.latitude);

            // The parameters are appended with &, so tf_url is expected to carry a query already.
            // For example, an address ending in ?id=1 with a fix of 120.1, 30.2 becomes
            // ...?id=1&lng=120.1&lat=30.2.
            String newUrl = tf_url + "&lng=" + convertLatLng.longitude + "&lat=" + convertLatLng.latitude;
            LogUtils.dTag(TAG, "new url =" + newUrl);
            mView.loadUrl(newUrl);

        }

        @Override
        public void onFail(String err) {
            LogUtils.dTag(TAG, err);
        }
    };


    /**
     * Steps back to the first history entry, then loads the home page for the current environment.
     */
    private void go2Home(WebView view) {
        clearHis(view);
        if (TF_TEST) {
            view.loadUrl("http://test.portal.example:8080/h5/#/main");
        } else {
            view.loadUrl("http://portal.example:8080/h5/index.html#/main");
        }
    }

    private void go2Mine(WebView view) {
        clearHis(view);
        if (TF_TEST) {
            view.loadUrl("http://test.portal.example:8080/h5/#/mine");
        } else {
            view.loadUrl("http://portal.example:8080/h5/#/mine");
        }
    }

    public void clearHis(WebView view) {
        // Moves back by size minus one entries. With 4 entries this is -3, which reaches the first
        // entry when the current page is the last; with one entry it is 0 and nothing moves.
        int backForwardSteps = -(view.copyBackForwardList().getSize() - 1);
        view.goBackOrForward(backForwardSteps);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
        LogUtils.e(TAG, "onReceivedSslError sslError=" + sslError.toString());
        // Cancelling makes WebView stop loading any page whose certificate fails, and the error is
        // only logged.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // getDescription and getErrorCode need API 23, so older versions log nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence description = error.getDescription();
            LogUtils.d(TAG, "error = " + description + "," + error.getErrorCode());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
}
