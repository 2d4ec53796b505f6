/*
 * Decides where the app goes on launch. Each onStart reads the isFist flag from the default_prefs
 * preferences. When it is true, the activity only shows the agreement through PandaUtil.
 * Otherwise, stored user info is sent to LoginPresenter.validCk, and the answer comes back through
 * onValidCk, which either saves the returned user and opens HomeActivity after 600 ms or clears
 * the stored info and opens LoginActivity. Without stored info, LoginActivity opens after 600 ms.
 */
package com.renvizo.xmej.module.home

import android.content.Intent
import android.os.Handler
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.ixbenor.baselibrary.mvp.BaseActivity
import com.renvizo.xmej.R
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.VersionResult
import com.renvizo.xmej.module.login.activity.LoginActivity
import com.renvizo.xmej.module.login.constract.LoginView
import com.renvizo.xmej.module.login.presenter.LoginPresenter
import com.renvizo.xmej.utils.PandaUtil

class WelcomeActivity : BaseActivity(), LoginView {


    private var isFirst:Boolean = false

    private lateinit var mLoginPresenter:LoginPresenter

    override fun onStart() {
        super.onStart()
        // A missing key defaults to true, so a fresh install takes the agreement branch.
        isFirst = SPUtils.getInstance("default_prefs").getBoolean("isFist", true)
        if (isFirst) {
            PandaUtil.showAgreement(this)
        }else{
            // The presenter is created only in this branch, so mLoginPresenter stays uninitialised
            // while the agreement is shown.
            mLoginPresenter = LoginPresenter(this, this)
            if (PandaUtil.getUserInfo() != null) {
                val userInfo = PandaUtil.getUserInfo()
                mLoginPresenter.validCk(userInfo!!.id,userInfo.v)
                attachPresenter(mLoginPresenter)
            } else {
                // With no stored user, the welcome layout stays visible for 600 ms before login
                // opens.
                Handler().postDelayed({
                    goLogin()
                }, 600)
            }
        }
    }
    private fun goHome()
    {
        HomeActivity.start(this)
        // Finishing means Back from the home screen does not return to this welcome screen.
        finish()
    }

    override fun setLayoutId(): Int {
         return R.layout.activity_welcome_layout
    }

    fun goLogin(){
        this.startActivity(Intent(this, LoginActivity::class.java))
        this.finish()
    }

    override fun onUserLoginSuccess(user: LoginResult.User) {
        TODO("not implemented")
    }

    override fun onUserLoginFailure(reason: String) {
        TODO("not implemented")
    }

    override fun onVisitorLoginSuccess(user: LoginResult.User) {
        TODO("not implemented")
    }

    override fun onVisitorLoginFailure(reason: String) {
        TODO("not implemented")
    }

    override fun onGetVersionSuccess(response: VersionResult) {
        TODO("not implemented")
    }

    override fun onGetVersionFailure(reason: String) {
        TODO("not implemented")
    }

    override fun onValidCk(success: Boolean, user: LoginResult.User?) {
        if (success) {
            // The non-null assertion means a successful check must always carry a user.
            PandaUtil.saveUserInfo(user!!)
            Handler().postDelayed({
                goHome()
            }, 600)
            LogUtils.dTag(LoginActivity.TAG, "更新token")
        } else {
            LogUtils.dTag(LoginActivity.TAG, "token已失效")
            ToastUtils.showLong("登录状态已失效，请重新登录")
            // Clearing the stored info means the next launch goes straight to the delayed login
            // path without validating.
            PandaUtil.clearUserInfo()
            goLogin()
        }
    }

}
