/*
 * Sets the status bar colour and picks dark or light icons for it; below Lollipop it does nothing.
 */
package com.ixbenor.baselibrary.util.extension

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.ColorInt

@JvmOverloads
fun Activity.setStatusBarColor(@ColorInt statusColor: Int, light: Boolean? = null) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusColor
        // Resetting to 0 clears any earlier light-status-bar flag, so a dark colour gets light
        // icons again.
        window.decorView.systemUiVisibility = 0
        // A null light lets luminance decide; white (1.0) asks for dark icons, which exist only
        // from Marshmallow.
        if (light ?: statusColor.isLight()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        // Casts the content view to FrameLayout; its first child, if any, stops fitting system
        // windows and re-requests insets.
        val mChildView = (window.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        if (mChildView != null) {
            mChildView.fitsSystemWindows = false
            // 注意不是都加padding，而是preserve原来的padding
            mChildView.requestApplyInsets()
        }
    }
}
