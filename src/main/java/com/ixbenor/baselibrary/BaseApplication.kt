/*
 * Application base class that installs MultiDex before startup, then in onCreate stores itself for
 * getContext and initializes utilcode Utils; getContext throws if called before onCreate.
 */
package com.ixbenor.baselibrary

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.blankj.utilcode.util.Utils

open class BaseApplication : Application() {

    companion object {
        private lateinit var appContext: Context

        private fun setContext(context: Context) {
            appContext = context
        }

        fun getContext() = appContext
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        setContext(this)
        Utils.init(this)
    }
}
