/*
 * Singleton that wraps the shared Retrofit service's generic POST and GET calls into RxJava
 * Flowables and subscribes a caller-supplied ProgressSubscriber. Each full overload defers the
 * service call, composes the inherited applySchedulers transformer and maps the response with the
 * inherited then function. It then returns the subscription's Disposable so the caller can cancel
 * it. The shorter overloads only fill params and headers with empty maps and delegate.
 */
package com.renvizo.xmej.network

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

class ApiFactory : RequestManager() {

    companion object {
        @JvmStatic
        val instance by lazy { ApiFactory() }
    }

    fun <T> post(
        url: String,
        params: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        type: Class<T>,
        subscriber: ProgressSubscriber<T>
    ): Disposable =
        Flowable
            .defer {
                // defer builds the Retrofit call only when the subscriber subscribes, so each
                // subscription issues a fresh request.
                mainApiService.post(url, params, headers)
            }.compose(this.applySchedulers())
            .map(this.then(type))
            .subscribeWith(subscriber)

    /**
     * Same chain as the typed version, but then() without a class keeps the result as a String for
     * the subscriber.
     */
    fun post(
        url: String,
        params: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        subscriber: ProgressSubscriber<String>
    ): Disposable {
        return Flowable
            .defer {
                mainApiService.post(url, params, headers)
            }.compose(this.applySchedulers())
            .map(this.then())
            .subscribeWith(subscriber)
    }


    fun get(
        url: String,
        params: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        subscriber: ProgressSubscriber<String>
    ): Disposable {
        return Flowable
            .defer {
                mainApiService.get(url, params, headers)
            }.compose(this.applySchedulers())
            .map(this.then())
            .subscribeWith(subscriber)

    }

    fun get(url: String, subscriber: ProgressSubscriber<String>): Disposable {
        return this.get(url, emptyMap(), emptyMap(), subscriber)
    }

    fun get(
        url: String,
        params: Map<String, String>,
        subscriber: ProgressSubscriber<String>
    ): Disposable {
        return this.get(url, params, emptyMap(), subscriber)
    }


    fun post(url: String, subscriber: ProgressSubscriber<String>): Disposable {
        return this.post(url, emptyMap(), emptyMap(), subscriber)
    }

    fun <T> post(url: String, type: Class<T>, subscriber: ProgressSubscriber<T>): Disposable {
        return this.post(url, emptyMap(), emptyMap(), type, subscriber)
    }

    fun post(
        url: String,
        params: Map<String, String>,
        subscriber: ProgressSubscriber<String>
    ): Disposable? {
        return this.post(url, params, emptyMap(), subscriber)
    }

    fun <T> post(
        url: String,
        params: Map<String, String>,
        type: Class<T>,
        subscriber: ProgressSubscriber<T>
    ): Disposable? {
        return this.post(url, params, emptyMap(), type, subscriber)
    }

}
