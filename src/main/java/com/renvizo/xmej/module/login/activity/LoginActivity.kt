/*
 * Drives a login screen with two tabs, login and register, where the login tab has two modes:
 * phone plus password ("user") or phone plus SMS code ("visitor"). The main button reads the
 * current tab and mode, then sends the input fields to LoginPresenter or SmsCodePresenter. The
 * LoginView and SmsCodeView callbacks then save credentials, open the home or register screen, or
 * show a toast. initData creates the presenters, fills in the last saved phone and password, and
 * may ask UpdateVersionPresenter for version info; a newer version opens a dialog that downloads
 * and installs an APK. Every click handler uses the lateinit presenters, so initData must run
 * before any click is handled.
 */
package com.renvizo.xmej.module.login.activity

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.InputType
import android.transition.Fade
import android.util.TypedValue
import android.view.View
import android.widget.Button

import androidx.core.content.FileProvider

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.ixbenor.baselibrary.mvp.BaseActivity
import com.ixbenor.baselibrary.util.extension.toast
import com.renvizo.xmej.R
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.VersionResult
import com.renvizo.xmej.module.home.HomeActivity
import com.renvizo.xmej.module.home.presenter.UpdateVersionPresenter
import com.renvizo.xmej.module.login.constract.LoginView
import com.renvizo.xmej.module.login.constract.SmsCodeView
import com.renvizo.xmej.module.login.presenter.LoginPresenter
import com.renvizo.xmej.module.login.presenter.SmsCodePresenter
import com.renvizo.xmej.module.register.activity.RegisterActivity
import com.renvizo.xmej.module.web.LiteWebActivity
import com.renvizo.xmej.utils.AESUtil
import com.renvizo.xmej.utils.DownloadListener
import com.renvizo.xmej.utils.DownloadUtil
import com.renvizo.xmej.utils.PandaUtil
import com.renvizo.xmej.utils.UpdateAppDialog
import com.renvizo.xmej.widget.TFSmsCodeInputView

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_login.*

import java.io.File
import java.text.DecimalFormat

/**
 * Implements both LoginView and SmsCodeView, so one instance receives the callbacks of the login
 * and SMS presenters.
 */
class LoginActivity : BaseActivity(), LoginView, SmsCodeView {

    companion object {

        val TAG = "LoginActivity"
        const val URI_SERVICE_PHONE = "tel:10000000000"
        const val KEY_LOGIN_PHONE = "login_phone"
        const val KEY_LOGIN_PWD = "login_pwd"

        /**
         * LOGIN and REGISTER name the two tabs; USER_LOGIN and VISITOR_LOGIN name the two modes
         * inside the login tab. LOGIN is never drawn directly and stands for whichever mode
         * loginCategory holds.
         */
        enum class Category {
            LOGIN, USER_LOGIN, VISITOR_LOGIN, REGISTER
        }

        val DEFAULT_CATEGORY = Category.USER_LOGIN
    }
    /**
     * Read in initData from the "isFist" preference, which defaults to true; the version check
     * runs only when the stored value is false.
     */
    private var isFirst: Boolean = false
    private lateinit var mLoginPresenter: LoginPresenter
    private lateinit var mSmsCodePresenter: SmsCodePresenter
    private lateinit var mUpdateVersionPresenter: UpdateVersionPresenter
    /**
     * Only ever USER_LOGIN or VISITOR_LOGIN. It survives switches to the register tab, so
     * returning to the login tab restores the last mode.
     */
    private var loginCategory = DEFAULT_CATEGORY
    /**
     * Only ever LOGIN or REGISTER. It selects what the main button and the get-code button do.
     */
    private var currentCategory = Category.LOGIN
    /**
     * 验证码
     */
    private var smsCode: String = ""
    /**
     * Set on each tap of the update dialog's install button, replacing the previous handle, and
     * disposed in onDestroy.
     */
    private var downDisposable: Disposable? = null
    override fun setLayoutId(): Int = R.layout.activity_login

    /**
     * Configures the three custom input views and wires every click handler. It ends by drawing
     * the default user-login layout, which matches the initial values of currentCategory and
     * loginCategory.
     */
    override fun initViews() {
        et_login_phone.apply {
            setLeftImage(R.drawable.login_account)
            setCleanImage(R.drawable.login_clean)
            setEyeImageVisible(false)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setHintText(getString(R.string.login_activity_hint_pls_input_register_phone))
            setInputType(InputType.TYPE_CLASS_PHONE)
            setBackgroundResource(R.drawable.bg_et_underline)
            // Eleven digits, the same length the get-code handler requires.
            setMaxLength(11)
        }
        et_login_pwd.apply {
            setLeftImage(R.drawable.login_pwd)
            setCleanImage(R.drawable.login_clean)
            setEyeImage(R.drawable.login_see, R.drawable.login_nosee)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setHintText(getString(R.string.login_activity_hint_pls_input_pwd))
            setBackgroundResource(R.drawable.bg_et_underline)
            setMaxLength(20)
        }

        et_sms_code.apply {
            setLeftImage(R.drawable.login_validatecode)
            setCleanImage(R.drawable.login_clean)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setHintText(getString(R.string.login_activity_hint_pls_input_sms_code))
            setInputType(InputType.TYPE_CLASS_NUMBER)
            setBackgroundResource(R.drawable.bg_et_underline)
            // After startCountDown, the get-code button waits this many seconds before it can be
            // used again. resetTimer clears the wait when the mode changes.
            setWaitTimeoutInSeconds(60)
            setMaxLength(6)
        }

        // Dispatch on tab, then mode. Login tab: user mode sends phone and password, visitor mode
        // sends phone and SMS code. Register tab: only verifies the SMS code, and the register
        // screen opens later in onSmsCodeValidSuccess.
        btn_user_login.setOnClickListener {
            if (currentCategory == Category.LOGIN) {
                if (loginCategory == Category.USER_LOGIN) {
                    // 用户登录
                    val phone = et_login_phone.text.toString()
                    val pwd = et_login_pwd.text.toString()
                    mLoginPresenter.userLogin(phone, pwd)
                } else if (loginCategory == Category.VISITOR_LOGIN) {
                    // 游客登录
                    val phone = et_login_phone.text.toString()
                    val smsCode = et_sms_code.text.toString()
                    mLoginPresenter.visitorLogin(phone, smsCode)
                }

            } else if (currentCategory == Category.REGISTER) {
                // 注册
                val phone = et_login_phone.text.toString()
                val smsCode = et_sms_code.text.toString()
                // Keeps the code that was submitted so onSmsCodeValidSuccess forwards that value.
                this.smsCode = smsCode
                mSmsCodePresenter.checkSmsCode(phone, smsCode)
            }
        }

        btn_get_service.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(URI_SERVICE_PHONE))
            startActivity(intent)
        }

        // Adds the underline flag to the existing paint flags and leaves the other flags as they
        // are.
        btn_login_switch.paintFlags = btn_login_switch.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Toggles the login mode. This button is hidden on the register tab, so it only acts while
        // currentCategory is LOGIN.
        btn_login_switch.setOnClickListener {
            if (loginCategory == Category.USER_LOGIN) {
                loginCategory = Category.VISITOR_LOGIN
                switchCategory(Category.VISITOR_LOGIN)
            } else {
                loginCategory = Category.USER_LOGIN
                switchCategory(Category.USER_LOGIN)
            }
        }

        btn_tab_login.setOnClickListener {
            currentCategory = Category.LOGIN
            switchCategory(Category.LOGIN)
        }
        btn_tab_register.setOnClickListener {
            currentCategory = Category.REGISTER
            switchCategory(Category.REGISTER)
        }

        // The get-code request only runs when the trimmed phone text has exactly 11 characters; "
        // 1234 " has 4 and produces a toast. The code type is LOGIN on the login tab, which means
        // visitor mode because only that mode shows this view, and REGISTER otherwise.
        et_sms_code.setOnGetCodeButtonClickListener(object : TFSmsCodeInputView.OnGetCodeButtonClickListener {
            override fun onClick(btnGetCode: Button) {
                val phoneText = et_login_phone.text
                if (phoneText.trim().length != 11) {
                    toast(R.string.pls_enter_full_phone_number)
                    return
                }
                val phone = et_login_phone.text.toString()
                var type = SmsCodeView.Type.REGISTER
                if (currentCategory == Category.LOGIN) {
                    type = SmsCodeView.Type.LOGIN
                }
                mSmsCodePresenter.getSmsCode(phone, type)
            }
        })

        btn_forgot_pwd.setOnClickListener {
            ForgotPwdActivity.start(this)
        }
        // Runs before presenters exist, which is fine because switchCategory only touches views.
        switchCategory(DEFAULT_CATEGORY)
        tv_protocol.setOnClickListener {
            LiteWebActivity.start(this, "http://app.example:8080/ehomeh5/#/familyContrl/register", "", "注册协议", true)
        }
    }

    /**
     * Sets up the fade transition, creates and attaches the three presenters, and prefills the
     * inputs from the "default_prefs" store.
     */
    override fun initData() {
        isFirst = SPUtils.getInstance("default_prefs").getBoolean("isFist", true)
        // Window transitions exist from API 21, so older devices get no fade.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val fade = Fade()
            fade.duration = 300
            window.enterTransition = fade
            window.exitTransition = fade
        }
        mLoginPresenter = LoginPresenter(this, this)
        mSmsCodePresenter = SmsCodePresenter(this, this)
        mUpdateVersionPresenter = UpdateVersionPresenter(this, this)
        // Each presenter receives this activity as both context and view; attachPresenter
        // registers them with the base activity.
        attachPresenter(mLoginPresenter, mSmsCodePresenter, mUpdateVersionPresenter)
        // 输入预设值
        val phone = SPUtils.getInstance("default_prefs").getString(KEY_LOGIN_PHONE, "")
        if (phone.isNotEmpty()) {
            et_login_phone.setText(phone)
            val pwd = SPUtils.getInstance("default_prefs").getString(KEY_LOGIN_PWD, "")
            val passwd: String = AESUtil.decrypt(pwd)
            if (passwd.isNotEmpty()) {
                et_login_pwd.setText(passwd)
            }
            Handler().postDelayed({
                et_login_pwd.requestInputFocus()
            }, 300)
        } else {
            Handler().postDelayed({
                et_login_phone.requestInputFocus()
            }, 300)
        }

        // With the default of true, a fresh install never asks for version info here.
        if (!isFirst) {
            mUpdateVersionPresenter.getVersionInfo()
        }

    }

    /**
     * Returns at once unless PandaUtil.checkVersionMini approves the pair of installed and offered
     * version names. Otherwise it shows a cancelable dialog whose install button starts the
     * download. The download callbacks switch to the UI thread before touching the dialog or
     * showing toasts.
     */
    fun showUpdateDialog(response: VersionResult) {
        if (!PandaUtil.checkVersionMini(PandaUtil.GetClientVersionName(this), response.appversion)) return
        var dialog = UpdateAppDialog(this)
        var downurl = response.getUrl()
        dialog.setTitle("发现新版本 " + response.getAppversion())
        dialog.setCancelable(true)
        dialog.setCancelBtnVisible(true)
        dialog.setMessage(response.describe)
        dialog.setPositiveButton("马上安装", object : View.OnClickListener {
            override fun onClick(v: View?) {
                downDisposable = DownloadUtil.download(mActivity, downurl, object : DownloadListener {
                    override fun onStart() {
                        LogUtils.dTag(TAG, "下载 onStart")
                        runOnUiThread {
                            // Hides cancel once the download starts, so the progress dialog stays
                            // until it finishes or fails.
                            dialog.setCancelBtnVisible(false)
                            ToastUtils.showLong("开始下载")
                        }
                    }

                    override fun onProgress(currentLong: Long, total: Long) {
                        runOnUiThread {
                            val df = DecimalFormat("#.##")
                            // Bytes are shown as megabytes with up to two decimals. For example,
                            // 1572864 of 3145728 bytes gives "1.5MB/3MB", and the percentage 50.0
                            // is passed as 50 out of a maximum of 100.
                            val loadSize = df.format(currentLong.toFloat() / 1024 / 1024) + "MB/" + df.format(total.toFloat() / 1024 / 1024) + "MB"
                            val process = currentLong.toDouble() / total.toDouble() * 100
                            LogUtils.dTag(TAG, "进度 = $process")
                            dialog.setDownloadingProcess(loadSize, 100, process.toInt())
                        }
                    }

                    // Marks the dialog complete, closes it, then hands the file to installApp.
                    override fun onFinish(filePath: String) {
                        LogUtils.dTag(TAG, "下载 onFinish")
                        runOnUiThread {
                            ToastUtils.showLong("下载完成")
                            dialog.setDownloadComplate()
                            dialog.dismiss()
                            installApp(filePath)
                        }
                    }

                    override fun onFail(errorInfo: String) {
                        LogUtils.dTag(TAG, "下载 onFail")
                        runOnUiThread {
                            // Shows cancel again after a failure so the user can close the dialog.
                            dialog.setCancelBtnVisible(true)
                            ToastUtils.showLong(errorInfo)
                        }
                    }

                })
            }
        })
        dialog.show()
    }

    /**
     * Stops a download still running when the activity goes away, so its callbacks no longer touch
     * this activity's dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        downDisposable?.dispose()
    }

    fun installApp(filePath: String) {
        val file = File(filePath)
        if (!file.exists()) return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        //判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            val apkUri = FileProvider.getUriForFile(this, "com.renvizo.xmej.fileProvider", file)
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.parse("file://$file"), "application/vnd.android.package-archive")
        }
        startActivity(intent)
    }

    override fun isImmersionBarEnabled(): Boolean {
        return true
    }

    /**
     * Only the password login saves credentials. The phone is stored as typed and the password
     * encrypted with AESUtil, which are the values initData restores on the next launch.
     */
    override fun onUserLoginSuccess(user: LoginResult.User) {
        // 保存账户信息
        SPUtils.getInstance("default_prefs").put(KEY_LOGIN_PHONE, et_login_phone.text.toString())
        SPUtils.getInstance("default_prefs").put(KEY_LOGIN_PWD, AESUtil.encrypt(et_login_pwd.text.toString()))
        PandaUtil.saveUserInfo(user)
        goHome()
    }

    override fun onUserLoginFailure(reason: String) {
        toast(reason)
    }

    /**
     * Visitor login saves the user but not the phone or code, so the prefill in initData is
     * unaffected.
     */
    override fun onVisitorLoginSuccess(user: LoginResult.User) {
        PandaUtil.saveUserInfo(user)
        goHome()
    }

    override fun onVisitorLoginFailure(reason: String) {
        toast(reason)
    }

    /**
     * The resend countdown starts only after the server accepts the request, so a failed request
     * leaves the button usable.
     */
    override fun onGetSmsCodeSuccess(type: SmsCodeView.Type) {
        et_sms_code.startCountDown()
    }

    override fun onGetSmsCodeFailure(reason: String, type: SmsCodeView.Type) {
        toast(reason)
    }

    /**
     * Passes the phone, the code saved at submit time and flag 1 to the register screen. It clears
     * the code field before leaving.
     */
    override fun onSmsCodeValidSuccess() {
        val phone = et_login_phone.text.toString()
        val intent = Intent()
        intent.putExtra("phone", phone)
        intent.putExtra("sms_code", smsCode)
        intent.putExtra("flag", 1)
        et_sms_code.text = ""
        RegisterActivity.start(this, intent)
    }

    override fun onSmsCodeValidFailure(reason: String) {
        toast(reason)
    }

    /**
     * Updates the tab highlight, labels, visible fields and checkbox group for one layout. LOGIN
     * delegates to loginCategory, which is never LOGIN, so the recursion is one level deep.
     * REGISTER does not change the login tab's text, so that tab keeps the label of the last login
     * mode.
     */
    private fun switchCategory(category: Category) {
        when (category) {
            Category.LOGIN -> {
                switchCategory(loginCategory)
            }
            Category.USER_LOGIN -> {
                btn_tab_login.isSelected = true
                btn_tab_register.isSelected = false
                btn_tab_login.text = getString(R.string.login_activity_user_login)
                btn_login_switch.text = getString(R.string.login_activity_visitor_login)
                et_login_pwd.visibility = View.VISIBLE
                et_sms_code.visibility = View.GONE
                et_login_phone.setHintText(getString(R.string.login_activity_hint_pls_input_register_phone))
                group_checkbox.visibility = View.GONE
                btn_login_switch.visibility = View.VISIBLE
                btn_user_login.text = getString(R.string.login_activity_login)
            }
            Category.REGISTER -> {
                // Clears any running countdown so a new mode does not inherit the previous wait.
                et_sms_code.resetTimer()
                btn_tab_login.isSelected = false
                btn_tab_register.isSelected = true
                et_login_pwd.visibility = View.GONE
                et_sms_code.visibility = View.VISIBLE
                et_login_phone.setHintText(getString(R.string.login_activity_hint_pls_input_phone))
                group_checkbox.visibility = View.VISIBLE
                btn_login_switch.visibility = View.GONE
                btn_user_login.text = getString(R.string.login_activity_register)
            }
            Category.VISITOR_LOGIN -> {
                et_sms_code.resetTimer()
                btn_tab_login.isSelected = true
                btn_tab_register.isSelected = false
                btn_tab_login.text = getString(R.string.login_activity_visitor_login)
                btn_login_switch.text = getString(R.string.login_activity_user_login)
                et_login_pwd.visibility = View.GONE
                et_sms_code.visibility = View.VISIBLE
                et_login_phone.setHintText(getString(R.string.login_activity_hint_pls_input_phone))
                group_checkbox.visibility = View.GONE
                btn_login_switch.visibility = View.VISIBLE
                btn_user_login.text = getString(R.string.login_activity_login)
            }
        }
    }

    /**
     * Finishing the activity keeps Back on the home screen from returning to login.
     */
    private fun goHome() {
        HomeActivity.start(this, true)
        finish()
    }

    /**
     * Logs the result and lets showUpdateDialog decide whether the offered version warrants a
     * prompt.
     */
    override fun onGetVersionSuccess(response: VersionResult) {
        LogUtils.dTag(TAG, "response = $response")
        showUpdateDialog(response)
    }

    /**
     * A failed version check shows nothing to the user.
     */
    override fun onGetVersionFailure(reason: String) {
    }

    /**
     * This screen takes no action on this callback.
     */
    override fun onValidCk(success: Boolean, user: LoginResult.User?) {
    }


}
