/*
 * Reified Gson.fromJson shortcut that takes the target class from T, without T's type arguments.
 */
package com.ixbenor.baselibrary.util.extension

import com.google.gson.Gson

/**
 * GSON 泛型 返回类型判空
 */
inline fun <reified T> Gson.fromJson(json: String): T? {
    return fromJson(json, T::class.java)
}
