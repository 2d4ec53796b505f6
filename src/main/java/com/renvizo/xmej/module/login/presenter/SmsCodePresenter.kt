/*
 * Requests and verifies SMS codes for the login, registration and forgot-password flows, and
 * forwards the results to an SmsCodeView. Both calls build a parameter map, run the API call on
 * the IO scheduler and observe it on the Android main thread. Each passes a ProgressSubscriber
 * wrapping its listener to addDisposable. Unlike SetPwdPresenter, a reply counts as successful
 * only when its code is 200, not when a boolean flag is set.
 */
package com.renvizo.xmej.module.login.presenter

import android.content.Context

import com.ixbenor.baselibrary.mvp.BasePresenter
import com.renvizo.xmej.R
import com.renvizo.xmej.entity.CommonRequestResult
import com.renvizo.xmej.entity.SmsCodeResult
import com.renvizo.xmej.module.login.constract.SmsCodeView
import com.renvizo.xmej.network.ApiFactory
import com.renvizo.xmej.network.ProgressSubscriber
import com.renvizo.xmej.network.SubscriberOnNextListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SmsCodePresenter(context: Context, view: SmsCodeView) : BasePresenter<SmsCodeView>(context, view) {
    /**
     * @param phone:手机号
     * @param type: 登录、注册、忘记密码
     */
    fun getSmsCode(phone: String, type: SmsCodeView.Type) {
        // This is a var because each branch replaces it with a larger copy, since Kotlin's map
        // plus returns a new map. For LOGIN the request becomes mobile, type=1 and
        // send_type=tourist_login; REGISTER sends mobile and type=1; FORGOT_PWD sends mobile and
        // type=password.
        var params = mapOf("mobile" to phone)
        when (type) {
            SmsCodeView.Type.LOGIN -> {
                params = params + ("type" to "1") + ("send_type" to "tourist_login")
            }
            SmsCodeView.Type.REGISTER -> {
                params = params + ("type" to "1")
            }

            SmsCodeView.Type.FORGOT_PWD -> {
                params = params + ("type" to "password")
            }
        }

        val observable = ApiFactory.instance.mainApiService.getSmsCode(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        val listener = object : SubscriberOnNextListener<SmsCodeResult> {
            override fun onNext(response: SmsCodeResult) {
                when (response.code) {
                    // Only 200 counts as sent, and the type is passed back so the view can tell
                    // which flow the reply belongs to.
                    200 -> {
                        view?.onGetSmsCodeSuccess(type)
                    }
                    else -> {
                        view?.onGetSmsCodeFailure(response.message, type)
                    }
                }
            }

            // The error's own message is dropped in favour of a localized string resource, unlike
            // the other error paths in these presenters.
            override fun onError(code: Int, message: String) {
                val errorMsg = context.getString(R.string.login_activity_get_sms_code_fail)
                view?.onGetSmsCodeFailure(errorMsg, type)
            }
        }
        addDisposable(observable.subscribeWith(ProgressSubscriber(listener, context)))
    }

    fun checkSmsCode(phone: String, inputCode: String) {
        // The type is always 1 here, whatever Type was used when the code was requested in
        // getSmsCode.
        val params = mapOf("type" to "1",
                "mobile" to phone,
                "code" to inputCode)
        val observable = ApiFactory.instance.mainApiService.validSmsCode(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        val listener = object : SubscriberOnNextListener<CommonRequestResult> {
            override fun onNext(response: CommonRequestResult) {
                when (response.code) {
                    200 -> {
                        view?.onSmsCodeValidSuccess()
                    }
                    else -> {
                        view?.onSmsCodeValidFailure(response.message)
                    }
                }
            }

            override fun onError(code: Int, message: String) {
                view?.onSmsCodeValidFailure(message)
            }
        }
        addDisposable(observable.subscribeWith(ProgressSubscriber(listener, context)))
    }
}
