/*
 * Lets web-page JavaScript send a form-encoded POST through the app's Retrofit service. Each post
 * call overwrites the url, loading flag, params and headers fields from its JSON argument. If the
 * url is empty it answers at once with an error; otherwise it runs the request on an IO thread
 * with callbacks on the main thread. Every outcome reaches JavaScript as a JSON object with a code
 * field, passed to the completion handler.
 */
package com.renvizo.xmej.module.web.jsplugin

import android.webkit.JavascriptInterface

import androidx.fragment.app.FragmentActivity

import com.ixbenor.baselibrary.util.extension.toStringValueMap
import com.renvizo.xmej.network.ApiFactory
import com.renvizo.xmej.network.ProgressSubscriber
import com.renvizo.xmej.network.SubscriberOnNextListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import wendu.dsbridge.CompletionHandler

class RequestPlugin(val activity: FragmentActivity) {
    private var loading: Boolean = true
    private var url: String = ""
    private val params: MutableMap<String, String> = mutableMapOf()
    private val headers: MutableMap<String, String> = mutableMapOf()

    companion object {
        // Sent as code, with a message, when the url argument is missing or empty.
        const val CODE_URL_MISSING = -100
        const val CODE_SUCCESS = 200
    }

    @JavascriptInterface
    fun post(arg: Any, handler: CompletionHandler<JSONObject>) {
        // Any argument that is not a JSONObject makes this cast throw.
        val args = arg as JSONObject

        url = args.optString("url", "")
        loading = args.optBoolean("loading", true)
        val params = args.optJSONObject("params") // 可以不传
        val headers = args.optJSONObject("headers") // 可以不传

        // Clearing before filling keeps entries from a previous call out of this request.
        this.params.clear()
        this.params.putAll(params.toStringValueMap())

        this.headers.clear()
        this.headers.putAll(headers.toStringValueMap())

        if (url.isEmpty()) {
            val result = JSONObject()
            result.put("code", CODE_URL_MISSING)
            result.put("message", "url 不能为空")
            handler.complete(result)
            return
        }

        ApiFactory.instance
            .mainApiService
            .formPost(url, this.params.toMap(), this.headers.toMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(ProgressSubscriber(object : SubscriberOnNextListener<ResponseBody> {
                override fun onNext(response: ResponseBody) {
                    val result = JSONObject()
                    result.put("code", CODE_SUCCESS)
                    // Only one leading newline is dropped, so "\n{"a":1}" is parsed as an object
                    // while " {" with a leading space stays plain text.
                    val body = response.string().removePrefix("\n")
                    try {
                        when {
                            // 待解析的字符串是一个数组
                            body.startsWith("[") -> {
                                val array = JSONArray(body)
                                result.put("context", array)
                            }
                            // 待解析的字符串是一个对象
                            body.startsWith("{") -> {
                                val obj = JSONObject(body)
                                result.put("context", obj)
                            }
                            else -> result.put("context", body)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        result.put("context", body)
                    }
                    handler.complete(result)
                }

                // Failures reach JavaScript in the same code and message shape as the empty-url
                // case.
                override fun onError(code: Int, message: String) {
                    val result = JSONObject()
                    result.put("code", code)
                    result.put("message", message)
                    handler.complete(result)
                }
            }, activity, loading))
    }
}
