/*
 * Connects an RxJava Flowable request to a UI caller. On start it posts a show message to a
 * ProgressDialogHandler, and on the first item, an error or completion it posts a dismiss. Items
 * reach the SubscriberOnNextListener unchanged, while errors are first turned into a code and a
 * message and then go to the same listener. Cancelling the dialog disposes this subscriber, which
 * ends the upstream request.
 */
package com.renvizo.xmej.network

import android.accounts.NetworkErrorException
import android.content.Context
import android.util.Log
import com.ixbenor.baselibrary.util.extension.getStackTraceString
import com.ixbenor.baselibrary.util.extension.toast
import com.renvizo.xmej.R
import io.reactivex.subscribers.DisposableSubscriber
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 用于在Http请求开始时，自动显示一个ProgressDialog
 * 在Http请求结束是，关闭ProgressDialog
 * 调用者自己对请求数据进行处理
 */
class ProgressSubscriber<T>(

    private val mOnNextListener: SubscriberOnNextListener<T>?,

    private val mContext: Context,

    show: Boolean,

    private val toast: Boolean

) : DisposableSubscriber<T>(), ProgressCancelListener {

    /**
     * Built with cancelable false, so back press and outside touches cannot dismiss the dialog.
     * The no-argument Handler binds to the current thread's Looper, so this subscriber must be
     * created on a thread that has one.
     */
    private var mProgressDialogHandler: ProgressDialogHandler = ProgressDialogHandler(mContext, this, false, show)


    /**
     * Defaults are: the dialog is shown and no toast appears on errors.
     */
    constructor(listener: SubscriberOnNextListener<T>?, context: Context) : this(listener, context, true, false)

    constructor(listener: SubscriberOnNextListener<T>?, context: Context, show: Boolean) : this(listener, context, show, false)

    private fun showProgressDialog() {
        mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG).sendToTarget()
    }

    private fun dismissProgressDialog() {
        mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget()
    }

    /**
     * 订阅开始时调用
     * 显示ProgressDialog
     */
    override fun onStart() {
        showProgressDialog()
        // Requests unbounded demand, so the upstream emits without any further request calls.
        request(java.lang.Long.MAX_VALUE)
    }

    /**
     * 完成，隐藏ProgressDialog
     */
    override fun onComplete() {
        dismissProgressDialog()
    }

    /**
     * 对错误进行统一处理
     * 隐藏ProgressDialog
     * @param e
     */
    override fun onError(e: Throwable) {
        // Network exceptions map to Constant.NET_ERROR with the net_error text. ApiException keeps
        // its own code and message, and this includes parse failures raised by
        // RequestManager.then(type). Any other exception becomes Constant.UNKNOWN_ERROR and its
        // stack trace is logged.
        when (e) {
            is NetworkErrorException,
            is SocketTimeoutException,
            is ConnectException,
            is UnknownHostException -> {
                if (toast) {
                    mContext.toast(R.string.net_error)
                }

                mOnNextListener?.onError(Constant.NET_ERROR, mContext.getString(R.string.net_error))
            }

            is ApiException -> {
                mOnNextListener?.onError(e.code, e.message)
            }

            else -> {
                if (toast) {
                    mContext.toast(R.string.net_error)
                }

                Log.e("RequestManager", e.getStackTraceString())
                mOnNextListener?.onError(Constant.UNKNOWN_ERROR, e.message ?: mContext.getString(R.string.net_error))
            }
        }

        dismissProgressDialog()
    }

    /**
     * 将onNext方法中的返回结果交给Activity或Fragment自己处理
     * 隐藏ProgressDialog
     * @param t 请求结果
     */
    override fun onNext(t: T) {
        // Dismisses before passing the item on, so a single-item request also posts a second
        // dismiss from onComplete.
        dismissProgressDialog()
        mOnNextListener?.onNext(t)

    }

    /**
     * 取消ProgressDialog的时候，取消订阅
     */
    override fun onCancelProgress() {
        dispose()
    }
}
