/*
 * Gson adapter for String fields that reads JSON null as an empty string and writes values
 * unchanged.
 */
package com.renvizo.xmej.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class NullStringToEmptyAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }

    /**
     * Booleans become "true" or "false", numbers arrive as their text via nextString, and objects
     * or arrays make nextString throw.
     */
    override fun read(`in`: JsonReader): String {
        val token = `in`.peek()
        return when (token) {
            JsonToken.NULL -> {
                `in`.nextNull()
                ""
            }
            JsonToken.BOOLEAN -> {
                `in`.nextBoolean().toString()
            }
            else -> {
                `in`.nextString()
            }
        }
    }
}
