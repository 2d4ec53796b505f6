/*
 * Generic response envelope pairing a server code and message with typed data.
 */
package com.renvizo.xmej.network

data class HttpResult<T>(
    val code: Int,
    val message: String,
    val data: T
)
