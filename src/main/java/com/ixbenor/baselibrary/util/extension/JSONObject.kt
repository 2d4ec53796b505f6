package com.ixbenor.baselibrary.util.extension

import org.json.JSONException
import org.json.JSONObject

/**
 * 转换对象
 *
 * @receiver this is a [JSONObject]
 * @return a object of [Map]
 */
@Throws(JSONException::class)
fun JSONObject?.toMap(): Map<String, Any> {
    val map = linkedMapOf<String, Any>()
    // A null receiver yields an empty map rather than throwing.
    this?.let {
        val keys = this@toMap.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values keep their JSON types, such as nested JSONObject or JSONObject.NULL.
            val value = this@toMap[key]
            map[key] = value
        }
    }
    return map
}

/**
 * 转换对象 (Value 全转为字符串)
 *
 * @receiver this is a [JSONObject]
 * @return a object of [Map]
 */
@Throws(JSONException::class)
fun JSONObject?.toStringValueMap(): Map<String, String> {
    val map = linkedMapOf<String, String>()
    this?.let {
        val keys = this@toStringValueMap.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // JSONObject.NULL becomes the string "null"; nested objects become their JSON text.
            val value = this@toStringValueMap[key].toString()
            map[key] = value
        }
    }
    return map
}
