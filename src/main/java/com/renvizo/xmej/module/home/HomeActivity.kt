/*
 * Hosts the app's main hybrid screen: a DWebView loads a local H5 home page and exposes two
 * JavaScript bridge objects, while the activity supplies native features to that page. A
 * file-upload request from the page arrives through showFileChooserCallBack and is stored in
 * mFilePathCallback. It is later answered from onActivityResult or from a dialog cancel, after
 * which the callback is cleared. The login and open-door presenters are created in initData and
 * report back through the LoginView methods, which can make the page re-run its authentication()
 * function. A Bluetooth state receiver is registered in onCreate and unregistered in onDestroy,
 * and the companion's homeActivity holds the live instance between those two calls.
 */
package com.renvizo.xmej.module.home

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.cgnb.tfpay.R
import com.ixbenor.baselibrary.mvp.BaseActivity
import com.ixbenor.baselibrary.utils.PictureUtils
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.VersionResult
import com.renvizo.xmej.module.home.presenter.OpenDoorReportPresenter
import com.renvizo.xmej.module.login.constract.LoginView
import com.renvizo.xmej.module.login.presenter.LoginPresenter
import com.renvizo.xmej.module.register.activity.RegisterActivity
import com.renvizo.xmej.module.web.jsplugin.JavaCommonPlugin
import com.renvizo.xmej.module.web.jsplugin.JavaRequestPlugin
import com.renvizo.xmej.receiver.BluetoothMonitorReceiver
import com.renvizo.xmej.utils.LocationUtil
import com.renvizo.xmej.utils.PandaUtil
import com.renvizo.xmej.widget.MyWebChromeClient
import com.renvizo.xmej.widget.MyWebViewClient

import kotlinx.android.synthetic.main.activity_main.*

import wendu.dsbridge.DWebView

/**
 * 首页
 */
class HomeActivity : BaseActivity(), MyWebChromeClient.OpenFileChooserCallBack, LoginView {

    companion object {
        const val TAG = "HomeActivity"
        const val MIME_TYPE_VIDEO = "video/*"
        const val HOME_URL = "http://test.home.example/#/main"
        const val HOME_LOCAL_URL = "http://home.example:8080/h5/index.html#/main"

        /**
         * With restart set, the task is cleared so this screen becomes its only activity, and
         * extras from data are copied into the intent. The launch happens only when the API level
         * is 21 or higher and context is an Activity, using a scene-transition bundle; in every
         * other case no activity is started.
         */
        fun start(context: android.content.Context, restart: Boolean = false, data: Intent? = null) {
            val intent = Intent(context, HomeActivity::class.java)
            if (restart) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            data?.let {
                intent.putExtras(it)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context is Activity) {
                context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context).toBundle())
            }
        }

        /**
         * Set in onCreate and cleared in onDestroy only if it still points to the instance being
         * destroyed, so a newer instance created before an older one is destroyed keeps its
         * reference.
         */
        var homeActivity: HomeActivity? = null
    }

    /**
     * Pending answer for the page's file chooser; every path below delivers a value or null and
     * then sets it back to null.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target Uri of the photo or video being captured, stored when capture starts and read back in
     * onActivityResult.
     */
    var mUri: Uri? = null
    var progressBar: ProgressBar? = null
    var mBleListenerReceiver: BluetoothMonitorReceiver? = null

    /**
     * Kept as a field so onDestroy can clear its disposables.
     */
    val javaRequestPlugin = JavaRequestPlugin(this)
    private lateinit var mLoginPresenter: LoginPresenter

    private lateinit var mOpenDoorReportPresenter: OpenDoorReportPresenter
    /**
     * Kept as a field because the result for permission request code 100 passes its callBack to
     * LocationUtil.
     */
    var mWebViewClient = MyWebViewClient()

    override fun setLayoutId(): Int = com.renvizo.xmej.R.layout.activity_main


    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun initViews() {
        handleStatusBarColor()
        progressBar = findViewById(R.id.progressBar)
        WebView.setWebContentsDebuggingEnabled(false)
        val webSettings = webview.settings
        webSettings.javaScriptCanOpenWindowsAutomatically = true//允许 js 自动打开窗口
        webSettings.textZoom = 100
        // Prefixes the default user agent with a marker that pages loaded in this WebView can
        // read.
        webSettings.userAgentString = "Mobile AppShell ${webSettings.userAgentString}"
        // The names "request" and "common" are the namespaces that page JavaScript uses to reach
        // these plugin objects.
        webview.addJavascriptObject(javaRequestPlugin, "request")
        webview.addJavascriptObject(JavaCommonPlugin(this, webview), "common")
        webview.webViewClient = mWebViewClient
        webview.setWebChromeClient(MyWebChromeClient(this, progressBar))

        webview.loadUrl(HOME_LOCAL_URL)
    }


    override fun initData() {
        mLoginPresenter = LoginPresenter(this, this)
        mOpenDoorReportPresenter = OpenDoorReportPresenter(this, this)
        // Both presenters are lateinit, so openDoorReport and the presenter callbacks must not run
        // before this method.
        attachPresenter(mLoginPresenter, mOpenDoorReportPresenter)
    }

    private fun handleStatusBarColor() {
        // Clearing the translucent flag and enabling system-bar background drawing are both needed
        // for statusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeActivity = this
        //android api >= 21 设置进出场淡入淡出动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One 300 ms fade serves as both the enter and exit transition, matching the
            // scene-transition bundle passed by start().
            val fade = Fade()
            fade.duration = 300
            window.enterTransition = fade
            window.exitTransition = fade
        }

        initOpenDoor()
        //监听蓝牙状态
        mBleListenerReceiver = BluetoothMonitorReceiver(this)
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Must stay paired with unregisterReceiver in onDestroy, which throws
        // IllegalArgumentException for a receiver that was never registered.
        registerReceiver(mBleListenerReceiver, filter)
    }

    /**
     * Forwards the map unchanged; calling this before initData throws
     * UninitializedPropertyAccessException.
     */
    fun openDoorReport(hashMap: Map<String, String>) {
        mOpenDoorReportPresenter.openDoorReport(hashMap)
    }

    override fun showFileChooserCallBack(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // The callback is stored first so that whichever path follows can answer it.
        mFilePathCallback = filePathCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fileChooserParams != null) {
                val strings = fileChooserParams.acceptTypes
                val type = if (strings != null && strings.isNotEmpty()) strings[0] else null
                if (MIME_TYPE_VIDEO == type) {
                    mUri = PictureUtils.checkAndTakeVideo(this)
                    return
                }
            }
        }
        selectPhotoDialog()
    }

    fun selectPhotoDialog() {
        val builder = MaterialDialog.Builder(this)
        builder.title("请选择")
        builder.items(com.renvizo.xmej.R.array.options)
        // Position 0 opens the gallery and position 1 starts the camera with its Uri kept in mUri;
        // any other position does nothing.
        builder.itemsCallback { _, _, position, _ ->
            when (position) {
                0 -> PictureUtils.choosePicture(this)
                1 -> {
                    mUri = PictureUtils.checkAndTakePicture(this)
                }
            }
        }
        // Cancelling answers the page with null so it is not left waiting for a file.
        builder.cancelListener(DialogInterface.OnCancelListener {
            if (mFilePathCallback != null) {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        })
        builder.show()
    }

    private fun doSource(uri: Uri?) {
        // Returns early when there is no pending callback, for example after a cancel has already
        // answered it.
        if (mFilePathCallback == null) return
        try {
            @Suppress("UNCHECKED_CAST")
            val uris = arrayOf(uri) as Array<Uri>
            mFilePathCallback?.onReceiveValue(uris)
            LogUtils.dTag(TAG, "已上传照片到h5页面")
            mFilePathCallback = null
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.dTag(TAG, "上传出错")
        }
    }

    override fun onBackPressed() {

        // TF_TEST picks which of the two mall home URLs the back handling compares against.
        val tfMallUrl = if (MyWebViewClient.TF_TEST) {
            "https://m.mall-sandbox.example/mobile-website-view/home"
        } else {
            "https://m.mall.example/mobile-website-view/home"
        }

        if (webview.url == tfMallUrl) {

            val copyBackForwardList = webview.copyBackForwardList()

            var index = 0
            while (index < copyBackForwardList.size) {
                val backForwardItem = copyBackForwardList.getItemAtIndex(index)
                if (tfMallUrl == backForwardItem.url) {
                    LogUtils.dTag(TAG, "第一个 = ${copyBackForwardList.getItemAtIndex(0).url}, 当前商城主页位置 = $index")

                    // The offset leads to the entry just before the first history entry with the
                    // mall URL. For example, with that entry at index 3 and the current index at
                    // 5, the offset is 3 - 1 - 5 = -3, which lands on entry 2 and skips every mall
                    // page at once.
                    if (webview.canGoBackOrForward(index - 1 - copyBackForwardList.currentIndex)) { //回退位置
                        webview.goBackOrForward(index - 1 - copyBackForwardList.currentIndex)
                    } else {
                        LogUtils.dTag(TAG, "返回失败 ")
                    }
                    return
                }
                index++
            }
        }

        // Otherwise back follows the normal history, and the activity closes only when there is no
        // history left.
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        if (rfBleKey != null) {
            rfBleKey.free()
        }
        if (mService != null) {
            unbindService(mServiceConnection)
        }
        // Balances the registration made in onCreate.
        unregisterReceiver(mBleListenerReceiver)
        // Clears the request plugin's disposables before the page goes away.
        javaRequestPlugin.getDisposables().clear()
        if (homeActivity === this) {
            homeActivity = null
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result answers a pending chooser with null, so the page can start a new
        // selection. Capture results read the Uri saved in mUri when capture started, while a
        // gallery result reads data.data.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureUtils.REQUEST_TAKE_VIDEO -> {
                    doSource(mUri)
                }
                PictureUtils.REQUEST_TAKE_PICTURE -> {
                    doSource(mUri)
                    LogUtils.d(TAG, "已拍照 uri = ${mUri?.toString()}")
                }
                PictureUtils.REQUEST_CHOOSE_PICTURE -> {
                    val uri = data?.data
                    doSource(uri)
                    LogUtils.d(TAG, "图库 uri = ${uri?.toString()}")
                }
                // After verification, the page's authentication() function is called directly
                // through a javascript: URL.
                RegisterActivity.FINISH_VERIFICATION -> {
                    // 认证完成后返回
                    webview.loadUrl("javascript:authentication()")
                }
            }
        } else {
            if (mFilePathCallback != null) {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PictureUtils.REQUEST_PERMISSION_PICTURE -> {
                var hasPermission = true
                // The loop stops at the first denied entry, and a single denial is enough to
                // reject the request.
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        hasPermission = false
                        break
                    }
                }
                if (hasPermission) {
                    // On grant, capture starts now and its Uri replaces mUri so onActivityResult
                    // can read it.
                    mUri = PictureUtils.takePicture(this)
                } else {
                    ToastUtils.showLong("该功能需要授权方可使用")
                }
            }

            PictureUtils.REQUEST_PERMISSION_VIDEO -> {
                var hasPermission = true
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        hasPermission = false
                        break
                    }
                }
                if (hasPermission) {
                    mUri = PictureUtils.takeVideo(this)
                } else {
                    ToastUtils.showLong("该功能需要授权方可使用")
                }
            }


            // When the first result is granted, the current location is fetched and delivered to
            // the web client's callBack. When it is denied, the home page is reloaded.
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationUtil.getCurrentLocation(this, mWebViewClient.callBack)
                } else {
                    ToastUtils.showLong("权限被拒绝")
                    webview.loadUrl(HOME_LOCAL_URL)
                }
            }
        }
    }

    override fun onValidCk(success: Boolean, user: LoginResult.User?) {

    }

    /**
     * Ends like the verification path in onActivityResult: the user is saved first, then the page
     * re-runs authentication().
     */
    override fun onUserLoginSuccess(user: LoginResult.User) {
        //保存用户信息后通知 h5 重新认证
        PandaUtil.saveUserInfo(user)
        webview.loadUrl("javascript:authentication()")
    }

    override fun onUserLoginFailure(reason: String) {
        // Shows the presenter's failure reason as a long toast.
        ToastUtils.showLong(reason)
    }

    override fun onVisitorLoginSuccess(user: LoginResult.User) {
    }

    override fun onVisitorLoginFailure(reason: String) {
    }

    override fun onGetVersionSuccess(response: VersionResult) {
    }

    override fun onGetVersionFailure(reason: String) {

    }

    /**
     * Opts out of the base class's immersion-bar handling; the status bar color is set by
     * handleStatusBarColor instead.
     */
    override fun isImmersionBarEnabled(): Boolean {
        return false
    }

}
