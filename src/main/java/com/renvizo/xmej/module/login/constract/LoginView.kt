/*
 * Callbacks a login presenter reports to: user login, visitor login, version lookup and the
 * stored-credential check. Each has a success and failure pair, except onValidCk, which carries
 * both cases.
 */
package com.renvizo.xmej.module.login.constract

import com.ixbenor.baselibrary.mvp.IView
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.VersionResult

interface LoginView : IView {

    fun onUserLoginSuccess(user: LoginResult.User)

    fun onUserLoginFailure(reason: String)

    fun onVisitorLoginSuccess(user: LoginResult.User)

    fun onVisitorLoginFailure(reason: String)

    fun onGetVersionSuccess(response: VersionResult)

    fun onGetVersionFailure(reason: String)
    
    fun onValidCk(success: Boolean, user: LoginResult.User?)
}
