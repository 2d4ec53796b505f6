/*
 * Shows app-wide toasts through one shared instance. Each show cancels the previous toast and
 * builds a new one from the application context, using either a caller view or the toast_view
 * layout. It applies any position set through the chained setters, then resets that position so it
 * affects only the next call. The showShort and showLong overloads resolve resource ids and differ
 * only in duration; showDebug accepts the same arguments but displays nothing.
 */
package com.renvizo.xmej.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvizo.xmej.PandaEHomeApplication;
import com.renvizo.xmej.R;

public class Alert {
    private Toast mToast;
    /**
     * -1 means no custom gravity, so the toast keeps its default placement and the offsets are
     * ignored.
     */
    private int mGravity;//弹窗位置
    private int xOffset, yOffset;//偏移x、y

    private Alert() {
        mGravity = -1;
        xOffset = 0;
        yOffset = 0;
    }

    public static Alert getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * The holder class lets the JVM create INSTANCE lazily and exactly once, on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        private static final Alert INSTANCE = new Alert();
    }

    /**
     * 设置Toast弹窗位置
     */
    public Alert setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    /**
     * 设置Toast弹窗X偏移量
     */
    public Alert setxOffset(int xOffset) {
        this.xOffset = xOffset;
        return this;
    }

    /**
     * 设置Toast弹窗Y偏移量
     */
    public Alert setyOffset(int yOffset) {
        this.yOffset = yOffset;
        return this;
    }

    public void showShort(int rsId) {
        showShort(PandaEHomeApplication.Companion.getContext().getString(rsId));
    }

    /**
     * 短时间显示Toast
     */
    public void showShort(String msg) {
        showShort(msg, null);
    }

    public void showShort(String msg, View view) {
        show(msg, view, false);
    }

    public void showDebug(int rsId) {
        showDebug(PandaEHomeApplication.Companion.getContext().getString(rsId));
    }

    public void showDebug(String msg) {
        showDebug(msg, null);
    }

    // 不显示任何内容
    public void showDebug(String msg, View view) {
    }

    public void showLong(int rsId) {
        showLong(PandaEHomeApplication.Companion.getContext().getString(rsId));
    }

    /**
     * 长时间显示Toast
     */
    public void showLong(String msg) {
        showLong(msg, null);
    }

    public void showLong(String msg, View view) {
        show(msg, view, true);
    }

    /**
     * 显示Toast弹窗
     *
     * @param msg    提示语
     * @param view   自定义view
     * @param isLong 是否长显示
     */
    public void show(String msg, View view, boolean isLong) {
        // Cancelling first keeps at most one toast from this class on screen at a time.
        if (mToast != null) {
            mToast.cancel();
        }

        Context context = PandaEHomeApplication.Companion.getContext(); // 暂时认为context不会为null

        // Constructing a Toast requires a thread with a Looper, normally the main thread.
        mToast = new Toast(context);

        if (view != null) {
            mToast.setView(view);
        } else {
            View toastView = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
            mToast.setView(toastView);
            TextView tvMsg = toastView.findViewById(R.id.tv_toast);
            tvMsg.setText(msg);
        }

        if (mGravity != -1) {
            mToast.setGravity(mGravity, xOffset, yOffset);
        }

        // 默认显示短时间
        if (isLong) {
            mToast.setDuration(Toast.LENGTH_LONG);
        } else {
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        // An empty message with no custom view shows nothing, but the previous toast has already
        // been cancelled and the position settings are still cleared.
        if (view == null && TextUtils.isEmpty(msg)) {
            reset();
            return;
        }

        mToast.show();
        reset();
    }

    /**
     * 将默认值恢复*/
    private void reset() {
        mGravity = -1;
        xOffset = 0;
        yOffset = 0;
    }
}
