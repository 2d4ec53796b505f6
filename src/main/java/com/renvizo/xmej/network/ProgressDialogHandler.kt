/*
 * Shows and hides a LoadingDialog in response to queued messages, so callers on any thread can
 * post SHOW_PROGRESS_DIALOG or DISMISS_PROGRESS_DIALOG and the dialog work runs on the thread
 * whose Looper this Handler was built on. The dialog is created on the first show and reused after
 * that, and cancelling it calls the ProgressCancelListener.
 */
package com.renvizo.xmej.network

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import com.renvizo.xmej.network.view.LoadingDialog

/**
 * 用于在网络请求时，显示一个ProgressDialog
 */
class ProgressDialogHandler(

    private val mContext: Context,

    private val mProgressCancelListener: ProgressCancelListener,

    private val cancelable: Boolean,

    private val show: Boolean

) : Handler() {

    /**
     * Stays null while show is false, because showProgressDialog returns before creating it.
     */
    private var dialog: LoadingDialog? = null

    companion object {
        const val SHOW_PROGRESS_DIALOG = 1
        const val DISMISS_PROGRESS_DIALOG = 2

    }

    private fun showProgressDialog() {
        if (!show) {
            return
        }

        // Requires mContext to be an Activity, and shows nothing once that activity is destroyed.
        if ((mContext as Activity).isDestroyed) {
            return
        }


        if (dialog == null) {
            dialog = LoadingDialog(mContext)
        }

        dialog?.let {
            // A second show message while the dialog is visible does nothing, so the listener is
            // not set twice.
            if (!it.isShowing) {
                it.show()
                it.setCancelable(cancelable)
                it.setCanceledOnTouchOutside(cancelable)
                it.setOnCancelListener {
                    mProgressCancelListener.onCancelProgress()
                }
            }
        }
    }

    private fun dismissProgressDialog() {
        dialog?.let {
            (mContext as? Activity)?.let {
                if (it.isDestroyed) {
                    // This return leaves dismissProgressDialog entirely, so the dialog is not
                    // dismissed when the activity is destroyed or the context is not an Activity.
                    return
                }
            } ?: return

            it.dismiss()
        }
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            SHOW_PROGRESS_DIALOG -> {
                showProgressDialog()
            }

            DISMISS_PROGRESS_DIALOG -> {
                dismissProgressDialog()
            }
        }
    }
}
