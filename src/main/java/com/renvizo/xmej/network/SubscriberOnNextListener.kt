/*
 * Receives either a parsed result or an error code with a message.
 */
package com.renvizo.xmej.network

interface SubscriberOnNextListener<T> {

    fun onNext(response: T)

    fun onError(code: Int, message: String)
}
