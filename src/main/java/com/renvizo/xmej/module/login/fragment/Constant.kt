package com.renvizo.xmej.module.login.fragment

/**
 * Key strings for the phone number, the SMS code and the set_pwd_register entry.
 */
object Constant {
    const val KEY_PHONE =
        "phone"
    const val KEY_SMS_CODE =
        "sms_code"
    const val KEY_FOR_REGISTER =
        "set_pwd_register"
}
