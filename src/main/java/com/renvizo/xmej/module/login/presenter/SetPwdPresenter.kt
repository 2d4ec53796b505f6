/*
 * Sends password-reset and registration requests to the main API service and reports the outcome
 * to a SetPwdView. Each method encrypts the password with AESUtil.encrypt and builds a form map.
 * It runs the call on the IO scheduler, delivers results on the Android main thread, and
 * subscribes a ProgressSubscriber built from the context and a listener that maps the reply onto
 * the view's success or failure callback. The subscription is handed to addDisposable from
 * BasePresenter.
 */
package com.renvizo.xmej.module.login.presenter

import android.content.Context

import com.ixbenor.baselibrary.mvp.BasePresenter
import com.renvizo.xmej.entity.CommonRequestResult
import com.renvizo.xmej.module.login.constract.SetPwdView
import com.renvizo.xmej.network.ApiFactory
import com.renvizo.xmej.network.ProgressSubscriber
import com.renvizo.xmej.network.SubscriberOnNextListener
import com.renvizo.xmej.utils.AESUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SetPwdPresenter(context: Context, view: SetPwdView) : BasePresenter<SetPwdView>(context, view) {
    fun resetPassword(phone: String, pwd: String, smsCode: String) {
        val encryptPwd = AESUtil.encrypt(pwd)
        // Only the password is encrypted in this request; the phone goes out as given, whereas
        // register encrypts both.
        val params = mapOf("mobile" to phone,
                "password" to encryptPwd,
                "code" to smsCode)
        val observable = ApiFactory.instance.mainApiService.resetPwd(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        val listener = object : SubscriberOnNextListener<CommonRequestResult> {
            override fun onNext(response: CommonRequestResult) {
                // Success depends on the s field rather than a status code; anything but true
                // sends the server's msg text to the failure callback.
                when (response.s) {
                    true -> {
                        view?.onPwdResetSuccess()
                    }
                    else -> {
                        view?.onPwdResetFailure(response.msg)
                    }
                }
            }

            // Errors raised outside a normal reply pass their message to the same failure callback
            // as a rejected reply, and the code is not used.
            override fun onError(code: Int, message: String) {
                view?.onPwdResetFailure(message)
            }
        }
        addDisposable(observable.subscribeWith(ProgressSubscriber(listener, context)))
    }

    fun register(phone: String, pwd: String, smsCode: String) {
        val encryptPhone = AESUtil.encrypt(phone)
        val encryptPwd = AESUtil.encrypt(pwd)
        // The key names differ from resetPassword: vcode and pwd here versus code and password
        // there.
        val params = mapOf("mobile" to encryptPhone,
                "vcode" to smsCode,
                "pwd" to encryptPwd)
        val observable = ApiFactory.instance.mainApiService.register(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        val listener = object : SubscriberOnNextListener<CommonRequestResult> {
            override fun onNext(response: CommonRequestResult) {
                when (response.s) {
                    true -> {
                        view?.onRegisterSuccess()
                    }
                    else -> {
                        view?.onRegisterFailure(response.msg)
                    }
                }
            }

            override fun onError(code: Int, message: String) {
                view?.onRegisterFailure(message)
            }
        }
        addDisposable(observable.subscribeWith(ProgressSubscriber(listener, context)))
    }
}
