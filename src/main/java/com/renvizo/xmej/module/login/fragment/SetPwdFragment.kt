/*
 * Collects a new password for the phone number carried in the fragment arguments, then either
 * registers the account or resets its password through SetPwdPresenter, depending on the
 * "set_pwd_register" argument. After a successful registration it logs in with the same phone and
 * password through LoginPresenter. When that login succeeds it saves the user, stores the phone,
 * and swaps in SelectIdentityFragment with the same arguments. A successful reset instead finishes
 * the host activity. The toolbar title goes to the host only while it is attached and implements
 * ToolbarContentChanger.
 */
package com.renvizo.xmej.module.login.fragment

import android.content.Context
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.widget.Button
import com.blankj.utilcode.util.SPUtils
import com.ixbenor.baselibrary.mvp.BaseFragment
import com.ixbenor.baselibrary.util.extension.toast
import com.renvizo.xmej.R
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.VersionResult
import com.renvizo.xmej.module.ToolbarContentChanger
import com.renvizo.xmej.module.login.constract.LoginView
import com.renvizo.xmej.module.login.constract.SetPwdView
import com.renvizo.xmej.module.login.presenter.LoginPresenter
import com.renvizo.xmej.module.login.presenter.SetPwdPresenter
import com.renvizo.xmej.module.register.activity.RegisterActivity
import com.renvizo.xmej.module.register.fragment.SelectIdentityFragment
import com.renvizo.xmej.utils.PandaUtil
import com.renvizo.xmej.widget.TFPasswordInputView

/**
 * Implements LoginView so that LoginPresenter can report back here; among its callbacks only the
 * user-login success and failure do any work.
 */
class SetPwdFragment : BaseFragment(), SetPwdView, LoginView {
    override fun onGetVersionFailure(reason: String) {
    }

    override fun onGetVersionSuccess(response: VersionResult) {

    }

    override fun onUserLoginFailure(reason: String) {
        toast(reason)
    }

    override fun onValidCk(success: Boolean, user: LoginResult.User?) {
    }

    override fun onVisitorLoginFailure(reason: String) {
    }

    override fun onVisitorLoginSuccess(user: LoginResult.User) {
    }

    override fun setRootLayoutId(): Int {
        return R.layout.fragment_set_pwd
    }

    /**
     * Stays null when the host does not implement ToolbarContentChanger, so every title update is
     * skipped through the safe call.
     */
    private var toolbarContentChanger: ToolbarContentChanger? = null

    /**
     * Both presenters are lateinit, so initData must have run before the confirm button or
     * onRegisterSuccess uses them.
     */
    private lateinit var mPresenter: SetPwdPresenter

    override fun initViews() {

        toolbarContentChanger?.setToolbarTitle(getString(R.string.set_pwd_fragment_toolbar_title))

        with(requireView().findViewById<TFPasswordInputView>(R.id.et_pwd)) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setHintText(getString(R.string.set_pwd_fragment_hint_non_empty_pwd))

            setLeftImageVisible(false)

            setBackgroundResource(R.drawable.bg_et_underline)
            setEyeImage(R.drawable.login_see, R.drawable.login_nosee)
        }

        requireView().findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // If the arguments bundle is missing, these fall back to "" and false, so the click
            // then resets the password for an empty phone.
            val phone = arguments?.getString("phone", "") ?: ""
            val smsCode = arguments?.getString("sms_code", "") ?: ""
            val isRegister = arguments?.getBoolean("set_pwd_register", false) ?: false
            val pwd = requireView().findViewById<TFPasswordInputView>(R.id.et_pwd).text.toString()
            if (isRegister) {
                mPresenter.register(phone, pwd, smsCode)
            } else {
                mPresenter.resetPassword(phone, pwd, smsCode)
            }
        }

        // Attaches the length check that keeps the confirm button's enabled state in step with the
        // typed password.
        registerInputCheck()

        // Focus is requested 300 ms later so the view is laid out first; nothing is done if the
        // fragment's view is gone by then.
        Handler().postDelayed({ view?.findViewById<TFPasswordInputView>(R.id.et_pwd)?.requestInputFocus() }, 300)
    }

    override fun initData() {
        // The presenters get this fragment as their view, so their results come back through the
        // callbacks below.
        mPresenter = SetPwdPresenter(activity, this)
        mLoginPresenter = LoginPresenter(activity, this)
        attachPresenter(mPresenter, mLoginPresenter)
    }

    /**
     * A fragment that is hidden and shown again does not rerun initViews, so the title is restored
     * here each time it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            toolbarContentChanger?.setToolbarTitle(getString(R.string.set_pwd_fragment_toolbar_title))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ToolbarContentChanger) {
            toolbarContentChanger = context
        }
    }

    /**
     * Drops the host reference so the fragment holds no link to a detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        toolbarContentChanger = null
    }

    override fun onPwdResetSuccess() {
        toast("密码已修改")
        // A reset has no follow-up screen here; closing the host activity ends the flow.
        activity.finish()
    }

    override fun onPwdResetFailure(reason: String) {
        toast(reason)
    }

    /**
     * Because getString has a "" default, phone is null only when there is no arguments bundle;
     * the login then reuses the password still in the field.
     */
    override fun onRegisterSuccess() {
        val phone = arguments?.getString("phone", "")
        if (phone != null) {
            mLoginPresenter.userLogin(phone, requireView().findViewById<TFPasswordInputView>(R.id.et_pwd).text.toString())
        }
    }

    override fun onRegisterFailure(reason: String) {
        toast(reason)
    }

    /**
     * The lambda looks up both views through requireView on every call, so it must only run while
     * the fragment's view exists.
     */
    private fun registerInputCheck() {
        // The confirm button is enabled once the password has at least 6 characters
        val action = {
            requireView().findViewById<Button>(R.id.btn_confirm).isEnabled =
                    requireView().findViewById<TFPasswordInputView>(R.id.et_pwd).text.length >= 6
        }

        with(requireView().findViewById<TFPasswordInputView>(R.id.et_pwd)) {
            setOnTextChangedListener(object : TFPasswordInputView.OnTextChangedListener {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    action()
                }
            })
        }
    }

    private lateinit var mLoginPresenter: LoginPresenter

    override fun onUserLoginSuccess(user: LoginResult.User) {
        PandaUtil.saveUserInfo(user)
        // Keeps the phone in the "default_prefs" store under "login_phone"; with no arguments the
        // value put is null.
        SPUtils.getInstance("default_prefs").put("login_phone", arguments?.getString("phone"))
        (activity as RegisterActivity).setDefaultFragment(SelectIdentityFragment().apply {
            arguments = this@SetPwdFragment.arguments
        })
        Log.d("kofua", "打开设置身份界面")
    }
}
