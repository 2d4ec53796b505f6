/*
 * Toast helpers on a nullable Context: a null receiver shows nothing, and the toast uses the
 * application context and runs on the main thread.
 */
package com.ixbenor.baselibrary.util.extension

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.StringRes

import com.ixbenor.baselibrary.BaseApplication

fun Context?.toast(message: String, long: Boolean = false) {
    this?.let {
        val action = {
            Toast.makeText(BaseApplication.getContext(), message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //是否在主线程
            action()
        } else {
            // Off the main thread, the toast is posted to the main looper and appears later.
            Handler(Looper.getMainLooper()).post { action() }
        }
    }
}

/**
 * Looks up the string through this context, then hands it to the String overload.
 */
fun Context?.toast(@StringRes resId: Int, long: Boolean = false) {
    this?.let {
        toast(it.getString(resId), long)
    }
}
