/*
 * Generic response fields: two Boolean flags, an integer code, and the message strings msg and
 * message.
 */
package com.renvizo.xmej.entity

data class CommonRequestResult(

    /**
     * key{s}表示接口是否调用成功.
     */
    val s: Boolean,
    /**
     * key{status}表示接口调用成功后返回的数据结果是否有效.
     */
    val status: Boolean,
    /**
     * 表示接口调用成功后服务端内部的错误标记.
     */
    val code: Int,

    val msg: String,
    val message: String
)
