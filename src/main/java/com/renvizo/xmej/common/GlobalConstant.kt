/*
 * Shared string constants: a preferences file name and a login-user key.
 */
package com.renvizo.xmej.common

object GlobalConstant {

    const val KEY_LOGIN_USER = "login_user"

    const val SP_DEFAULT = "default_prefs"
}
