/*
 * Callbacks reporting the results of a password reset and a registration, each as success or
 * failure with a reason.
 */
package com.renvizo.xmej.module.login.constract

import com.ixbenor.baselibrary.mvp.IView

interface SetPwdView : IView {

    fun onPwdResetSuccess()

    fun onPwdResetFailure(reason: String)

    fun onRegisterSuccess()

    fun onRegisterFailure(reason: String)
}
