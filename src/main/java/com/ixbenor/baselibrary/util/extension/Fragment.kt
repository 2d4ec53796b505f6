/*
 * Fragment versions of the Context toast helpers: a null fragment shows nothing, and the toast
 * uses the application context on the main thread.
 */
package com.ixbenor.baselibrary.util.extension

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.ixbenor.baselibrary.BaseApplication

fun Fragment?.toast(message: String, long: Boolean = false) {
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

fun Fragment?.toast(@StringRes resId: Int, long: Boolean = false) {
    this?.let {
        // getString needs the fragment attached to a context; otherwise it throws.
        toast(it.getString(resId), long)
    }
}
