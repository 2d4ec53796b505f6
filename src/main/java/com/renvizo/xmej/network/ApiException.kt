/*
 * Runtime exception carrying a numeric API error code and its message.
 */
package com.renvizo.xmej.network

data class ApiException(val code: Int, override val message: String) : RuntimeException()
