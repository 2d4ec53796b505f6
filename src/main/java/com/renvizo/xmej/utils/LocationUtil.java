/*
 * Gets a device location and converts WGS-84 coordinates to GCJ-02. getCurrentLocation tries the
 * network provider first and then GPS. If a last known fix exists it answers at once; otherwise it
 * asks for one update delivered on the main looper. A disabled provider or a SecurityException
 * goes to onFail. The conversion offsets a point by two polynomial-plus-sine series, centred on
 * longitude 105 and latitude 35, and scales the result by the ellipsoid's radii of curvature at
 * that latitude.
 */
package com.renvizo.xmej.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

/**
 * 定位工具：取当前位置，WGS-84 坐标转 GCJ-02 坐标
 * 调用前须已获得定位权限
 */
public class LocationUtil {

    /**
     * onSuccess is called either synchronously inside getCurrentLocation or later on the main
     * thread from the single update.
     */
    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String msg);
    }

    /**
     * 先取最近一次定位，没有时请求一次定位更新
     */
    @SuppressLint("MissingPermission")
    public static void getCurrentLocation(Activity activity, LocationCallBack callBack) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        // The network provider is checked before GPS, so GPS is used only when network location is
        // switched off.
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            callBack.onFail("定位服务未开启");
            return;
        }
        try {
            // The last known fix is returned as it is, without any check of its age.
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                callBack.onSuccess(location);
                return;
            }
            // The method reference serves as the LocationListener. Only one update is delivered,
            // and this path has no timeout that would call onFail.
            lm.requestSingleUpdate(provider, callBack::onSuccess, Looper.getMainLooper());
        } catch (SecurityException e) {
            callBack.onFail("没有定位权限");
        }
    }

    private static final double PI = Math.PI;
    // 克拉索夫斯基椭球长半轴
    private static final double A = 6378245.0;
    // 椭球第一偏心率的平方
    private static final double EE = 0.00669342162296594323;

    /**
     * WGS-84 转 GCJ-02，国外坐标原样返回
     */
    public static LatLng transformFromWGSToGCJ(LatLng wgLoc) {
        double lat = wgLoc.latitude;
        double lng = wgLoc.longitude;
        // The region check is a plain latitude and longitude rectangle, and points outside it are
        // returned as the same object.
        if (outOfChina(lat, lng)) {
            return wgLoc;
        }
        // Both series take offsets from longitude 105 and latitude 35, so they are evaluated near
        // zero around the centre of that region.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // magic * sqrtMagic equals (1 - EE sin²lat)^1.5, so the divisor is the meridian radius of
        // curvature times π/180. This turns the series value into degrees of latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        // A / sqrtMagic is the prime-vertical radius, and multiplying by cos(lat) gives the radius
        // of the parallel. The longitude shift in degrees therefore grows toward higher latitudes.
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new LatLng(lat + dLat, lng + dLng);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * x is longitude minus 105 and y is latitude minus 35. The result is the raw latitude offset
     * before it is scaled into degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320.0 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Uses the same inputs as transformLat but different coefficients, and gives the raw longitude
     * offset.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
