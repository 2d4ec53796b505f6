/*
 * Callbacks for requesting and validating SMS codes; Type tells which flow the code request
 * belonged to: login, register or password reset.
 */
package com.renvizo.xmej.module.login.constract

import com.ixbenor.baselibrary.mvp.IView

interface SmsCodeView : IView {

    enum class Type {
        LOGIN,
        REGISTER,
        FORGOT_PWD
    }

    fun onGetSmsCodeSuccess(type: Type)

    fun onGetSmsCodeFailure(reason: String, type: Type)

    fun onSmsCodeValidSuccess()

    fun onSmsCodeValidFailure(reason: String)
}
