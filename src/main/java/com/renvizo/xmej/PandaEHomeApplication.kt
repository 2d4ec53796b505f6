/*
 * Sets up process-wide state when the app starts. Before onCreate, attachBaseContext calls
 * Helper.install on the application. On Android 9 and later, each non-main process first gets its
 * own WebView data directory suffix. Then the network layer is initialised, and the WeChat, JPush,
 * MTA statistics and Bugly SDKs are set up in that order. The class also keeps a lazily created
 * activity stack that callers add to: popOneActivity finishes and removes one activity, and
 * finishAllActivity keeps removing from the top until the stack is empty.
 */
package com.renvizo.xmej

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView

import cn.jpush.android.api.JPushInterface

import com.secneo.sdk.Helper
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.stat.StatConfig
import com.tencent.stat.StatService
import com.ixbenor.baselibrary.BaseApplication
import com.renvizo.xmej.network.ApiFactory

import java.util.Stack

class PandaEHomeApplication : BaseApplication() {

    /**
     * Activity容器，管理所有启动的Activity
     */
    private var activityStack: Stack<Activity>? = null

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//android 9.0引入的新特性，多进程的话，需要对每一个进程做webView的数据目录隔离，否则报错。
            val processName = getProcessName()
            // Only secondary processes get a suffix. For example, a process named
            // "<package>:remote" uses that full name as its suffix, while the main process keeps
            // the default directory.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

        ApiFactory.instance.init(this)

        initWeChatPay()
        initJpush()
        initMTASDK()
        initBugly()

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }

    private fun initWeChatPay() {
        val wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
    }

    private fun initJpush() {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }

    fun initMTASDK() {
        //设置开启调试
        StatConfig.setDebugEnable(true)
        // Hooks activity lifecycle callbacks on this application so statistics can follow page
        // changes.
        StatService.registerActivityLifecycleCallbacks(this)
    }

    fun initBugly() {
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true)
    }

    /**
     * 添加Activity到容器中
     */
    fun addActivity(activity: Activity) {
        if (activityStack == null) {
            // The stack is created on the first add, so the pop and finish methods return early
            // until then.
            activityStack = Stack<Activity>()
        }
        activityStack?.add(activity)
    }

    /**
     * finish指定的Activity并从容器中移除
     */
    fun popOneActivity(activity: Activity?) {
        if (activityStack == null) {
            return
        }
        if (activityStack == null || activityStack!!.isEmpty()) {
            return
        }
        if (activity != null) {
            activity.finish()
            activityStack!!.remove(activity)
        }
    }

    /**
     * 遍历所有Activity并finish
     */
    fun finishAllActivity() {
        if (activityStack == null) {
            return
        }
        while (!activityStack!!.isEmpty()) {
            if (activityStack == null) {
                break
            }
            // Each pass takes the newest activity, and popOneActivity removes it, so the stack
            // shrinks by one until it is empty.
            val activity = activityStack!!.lastElement() ?: break
            popOneActivity(activity)
        }
    }

}
