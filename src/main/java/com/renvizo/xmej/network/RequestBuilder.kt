/*
 * Turns a string-keyed map into a JSON object and wraps its text as a UTF-8 application/json
 * OkHttp request body.
 */
package com.renvizo.xmej.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object RequestBuilder {

    private val JSON = "application/json; charset=utf-8".toMediaType()


    fun createJsonRequestBody(params: Map<String, Any>): RequestBody {
        val jsonObject = JSONObject(params)
        return jsonObject.toString().toRequestBody(JSON)
    }


}
