package com.ixbenor.baselibrary.util.extension

import android.util.Log

/**
 * Get the stack trace of this throwable.
 */
fun Throwable.getStackTraceString(): String {
    // Delegates to Log, which returns an empty string for UnknownHostException chains.
    return Log.getStackTraceString(this)
}
