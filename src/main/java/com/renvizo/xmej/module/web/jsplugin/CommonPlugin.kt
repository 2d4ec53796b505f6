/*
 * Exposes to the web page's JavaScript a call that returns the logged-in user, read from an
 * in-memory cache, as a JSON object.
 */
package com.renvizo.xmej.module.web.jsplugin

import android.webkit.JavascriptInterface

import androidx.fragment.app.FragmentActivity

import com.blankj.utilcode.util.CacheMemoryUtils
import com.blankj.utilcode.util.GsonUtils
import com.renvizo.xmej.entity.LoginResult

import org.json.JSONObject

class CommonPlugin(activity: FragmentActivity) {

    @JavascriptInterface
    fun userInfo(arg: Any): JSONObject {
        // No cached user yields an empty object, never null.
        val user = CacheMemoryUtils.getInstance().get<LoginResult.User>("login_user")
        return if (user != null) {
            JSONObject(GsonUtils.toJson(user))
        } else {
            JSONObject()
        }
    }

}
