/*
 * Runs the forgot-password step: the user enters a phone number, requests an SMS code through
 * SmsCodePresenter, and submits both for checking. The presenter answers through the SmsCodeView
 * callbacks. A failure shows a toast, a sent code starts the input's 60-second countdown, and a
 * passed check opens SetPwdFragment. When the host activity implements ToolbarContentChanger, it
 * sets the toolbar title at view setup and whenever this fragment is shown again.
 */
package com.renvizo.xmej.module.login.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.TypedValue
import android.widget.Button
import com.ixbenor.baselibrary.mvp.BaseFragment
import com.ixbenor.baselibrary.util.extension.toast
import com.renvizo.xmej.R
import com.renvizo.xmej.module.ToolbarContentChanger
import com.renvizo.xmej.module.login.constract.SmsCodeView
import com.renvizo.xmej.module.login.presenter.SmsCodePresenter
import com.renvizo.xmej.widget.TFPasswordInputView
import com.renvizo.xmej.widget.TFSmsCodeInputView
import kotlinx.android.synthetic.main.fragment_forgot_pwd.*

class ForgotPwdFragment : BaseFragment(), SmsCodeView {
    private lateinit var mPresenter: SmsCodePresenter
    // Set only between onAttach and onDetach. It stays null when the host does not implement
    // ToolbarContentChanger, and every title update is then skipped.
    private var toolbarContentChanger: ToolbarContentChanger? = null

    // Needed because SetPwdFragment is added with hide rather than replace. When Back pops that
    // entry, this fragment is shown again and restores its own title here.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            toolbarContentChanger?.apply {
                setToolbarTitle(getString(R.string.forgot_pwd_fragment_toolbar_title))
            }
        }
    }

    override fun onGetSmsCodeSuccess(type: SmsCodeView.Type) {
        et_sms_code.startCountDown()
    }

    override fun onGetSmsCodeFailure(reason: String, type: SmsCodeView.Type) {
        toast(reason)
    }

    // Passes the phone and code under the keys "phone" and "sms_code", read from the fields when
    // this callback runs. The back stack entry lets Back remove SetPwdFragment and show this one
    // again.
    override fun onSmsCodeValidSuccess() {
        val f = SetPwdFragment()
        val args = Bundle()
        args.putString("phone", et_phone.text.toString())
        args.putString("sms_code", et_sms_code.text.toString())
        f.arguments = args
        activity.supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .hide(this)
            .add(R.id.fl_content, f)
            .commit()
    }

    override fun onSmsCodeValidFailure(reason: String) {
        toast(reason)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ToolbarContentChanger) {
            toolbarContentChanger = context
        }
    }

    override fun onDetach() {
        super.onDetach()

        toolbarContentChanger = null
    }

    protected override fun setRootLayoutId(): Int = R.layout.fragment_forgot_pwd

    protected override fun initViews() {
        toolbarContentChanger?.apply {
            setToolbarTitle(getString(R.string.forgot_pwd_fragment_toolbar_title))
        }

        et_phone.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setMaxLength(11)
            setHintText(getString(R.string.forgot_pwd_fragment_pls_enter_phone))
            setLeftImageVisible(false)
            setEyeImageVisible(false)
            setInputType(InputType.TYPE_CLASS_TEXT)
        }

        et_sms_code.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dp_18))
            setMaxLength(6)
            setHintText(getString(R.string.forgot_pwd_fragment_pls_enter_sms_code))
            setWaitTimeoutInSeconds(60)
            setLeftImageVisible(false)
        }

        et_sms_code.setOnGetCodeButtonClickListener(object : TFSmsCodeInputView.OnGetCodeButtonClickListener {
            override fun onClick(button: Button) {
                var phone = et_phone.text
                // The length is counted after trimming, so spaces do not count toward the 11. The
                // untrimmed text is still what goes to the presenter.
                if (phone.trim().length != 11) {
                    toast(R.string.pls_enter_full_phone_number)
                    return
                }

                phone = et_phone.text.toString()
                mPresenter.getSmsCode(phone, SmsCodeView.Type.FORGOT_PWD)
            }
        })

        btn_submit.setOnClickListener {
            val phone = et_phone.text.toString()
            val smsCode = et_sms_code.text.toString()

            // No length check happens here. The button's enabled state, set in registerInputCheck,
            // is the only gate.
            mPresenter.checkSmsCode(phone, smsCode)
        }

        // 注册校验
        registerInputCheck()

        // Focus is requested after a 300 ms delay rather than directly; the Handler is not
        // cancelled, so the request is skipped if the view goes away first.
        Handler().postDelayed({
            if (view != null) et_phone.requestInputFocus()
        }, 300)
    }

    // Enables submit only when the phone is exactly 11 characters and the code exactly 6, counted
    // untrimmed. For example, 11 digits with a 5-digit code keeps it disabled. Both fields run the
    // same check, so an edit to either one updates the button.
    private fun registerInputCheck() {
        // 校验和修改提交按钮的状态
        val check: () -> Unit = {
            btn_submit.isEnabled = et_phone.text.length == 11 && et_sms_code.text.length == 6
        }

        et_phone.setOnTextChangedListener(object : TFPasswordInputView.OnTextChangedListener {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                check()
            }
        })

        et_sms_code.setOnTextChangedListener(object : TFSmsCodeInputView.OnTextChangedListener {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                check()
            }
        })
    }

    protected override fun initData() {
        // mPresenter is lateinit, so a click that reaches getSmsCode or checkSmsCode before this
        // assignment would throw.
        mPresenter = SmsCodePresenter(activity, this)
        attachPresenter(mPresenter)
    }
}
