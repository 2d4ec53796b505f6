/*
 * Sends login-related requests through ApiFactory's main API service and reports each outcome to a
 * LoginView. Every method builds a parameter map, subscribes on the IO scheduler, delivers on the
 * main thread, and passes its subscriber to addDisposable so the base presenter keeps track of it.
 * userLogin and getUserInfo encrypt their values with AESUtil before sending, while visitorLogin
 * and validCk send theirs as given. The three ProgressSubscriber requests treat any code other
 * than "200" as failure and forward the server message; validCk uses a plain DisposableSubscriber
 * instead.
 */
package com.renvizo.xmej.module.login.presenter

import android.content.Context
import com.blankj.utilcode.util.LogUtils
import com.ixbenor.baselibrary.mvp.BasePresenter
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.ValidCkBean
import com.renvizo.xmej.module.login.constract.LoginView
import com.renvizo.xmej.network.ApiFactory
import com.renvizo.xmej.network.ProgressSubscriber
import com.renvizo.xmej.network.SubscriberOnNextListener
import com.renvizo.xmej.utils.AESUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

/**
 * The view is always read through ?., so any result that arrives while it is null is silently
 * dropped.
 */
class LoginPresenter(context: Context, view: LoginView) : BasePresenter<LoginView>(context, view) {

    /**
     * 用户登录
     */
    fun userLogin(phone: String, pwd: String) {
        val encryptedPhone = AESUtil.encrypt(phone)
        val encryptedPwd = AESUtil.encrypt(pwd)
        // Both values in this map are ciphertext, not raw input.
        val map = mapOf(
                "mobile" to encryptedPhone,
                "password" to encryptedPwd
        )
        val observable =
                ApiFactory.instance.mainApiService.login(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
        addDisposable(observable.subscribeWith(ProgressSubscriber(object : SubscriberOnNextListener<LoginResult> {
            override fun onNext(response: LoginResult) {
                // The code is compared as the string "200"; any other value, including a missing
                // one, goes to the failure callback with the server's msg.
                if (response.code != "200") {
                    view?.onUserLoginFailure(response.msg)
                } else {
                    view?.onUserLoginSuccess(response.user)
                }
            }

            // A transport or parsing error reports only the message, and the numeric code is not
            // passed on.
            override fun onError(code: Int, message: String) {
                view?.onUserLoginFailure(message)
            }
        }, context)))
    }

    /**
     * Its results go to the visitor callbacks, so the view can tell them apart from password
     * logins.
     */
    fun visitorLogin(phone: String, smsCode: String) {
        val map = mapOf(
                "mobile" to phone,
                "scode" to smsCode
        )
        val observable =
                ApiFactory.instance.mainApiService.visitorLogin(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
        addDisposable(observable.subscribeWith(ProgressSubscriber(object : SubscriberOnNextListener<LoginResult> {
            override fun onNext(response: LoginResult) {
                if (response.code != "200") {
                    view?.onVisitorLoginFailure(response.msg)
                } else {
                    view?.onVisitorLoginSuccess(response.user)
                }
            }

            override fun onError(code: Int, message: String) {
                view?.onVisitorLoginFailure(message)
            }

        }, context)))
    }


    /**
     * Reports through the same onUserLogin callbacks as userLogin, so a view handles fetched user
     * info exactly as it handles a fresh login.
     */
    fun getUserInfo(phone: String) {
        val map = mapOf(
                "mobile" to AESUtil.encrypt(phone)
        )
        val observable =
                ApiFactory.instance.mainApiService.getUserInfo(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
        addDisposable(observable.subscribeWith(ProgressSubscriber(object : SubscriberOnNextListener<LoginResult> {
            override fun onNext(response: LoginResult) {
                if (response.code != "200") {
                    // The failing code is logged under TAG before the view is told.
                    LogUtils.dTag(TAG, "getUserInfor 出错 : ${response.code}")
                    view?.onUserLoginFailure(response.msg)
                    return
                }
                view?.onUserLoginSuccess(response.user)
            }

            override fun onError(code: Int, message: String) {
                view?.onUserLoginFailure(message)
            }
        }, context)))
    }

    fun validCk(uid: String, token: String) {
        val map = mapOf(
                "uid" to uid,
                "v" to token
        )
        val observable =
                ApiFactory.instance.mainApiService.validCk(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
        // Without ProgressSubscriber there is no code check here, and the bean's own flag decides
        // success.
        addDisposable(observable.subscribeWith(object : DisposableSubscriber<ValidCkBean?>() {
            override fun onNext(t: ValidCkBean?) {
                // A null item produces no callback at all; only onError reports false with no
                // user.
                if (t != null) {
                    view?.onValidCk(t.isS, t.user)
                }
            }

            // Completion is a no-op because the result was already delivered in onNext.
            override fun onComplete() {

            }

            override fun onError(t: Throwable?) {
                view?.onValidCk(false, null)
            }
        }))


    }

    companion object {
        const val TAG = "LoginPresenter"
    }
}
