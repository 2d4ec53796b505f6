package com.renvizo.xmej.entity

/**
 * 短信验证码接口响应实体
 */
data class SmsCodeResult(
        val code: Int,
        val message: String,
        val status: Boolean
)
