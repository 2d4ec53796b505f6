/*
 * Builds the app's Retrofit API services and the OkHttp client behind them, and provides RxJava
 * helpers for threading and for turning response bodies into strings or Gson-parsed objects. init
 * must run first, because it stores the context and creates mainApiService. On the way back, each
 * response is logged, its JSON code field is checked for an expired login, and its user field is
 * decrypted for certain login-related paths. Every interceptor that reads the body rebuilds it
 * afterwards. Parse failures come out as ApiException, which ProgressSubscriber passes to its
 * listener with the error code.
 */
package com.renvizo.xmej.network

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.ArrayMap
import android.util.Log
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.ixbenor.baselibrary.BaseApplication
import com.ixbenor.baselibrary.util.extension.toNormal
import com.renvizo.xmej.module.home.HomeActivity
import com.renvizo.xmej.module.login.activity.LoginActivity
import com.renvizo.xmej.utils.AESUtil
import com.renvizo.xmej.utils.PandaUtil
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

open class RequestManager {


    /**
     * apiService的缓存
     */
    private val apiServiceCache = ArrayMap<String, Any>()
    /**
     * Used both by the Retrofit converter and by then(type), with NullStringToEmptyAdapter
     * registered for String values.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(String::class.java, NullStringToEmptyAdapter())
        .create()

    /**
     * Set only through init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var mainApiService: ApiService
        private set

    private lateinit var mContext: Context

    fun init(context: Context) {
        mContext = context
        mainApiService = createApiService(ApiService::class.java)
    }

    /**
     * 创建一个apiService，具体的业务类型由该service指定
     */
    fun <T : Any> createApiService(clazz: Class<T>): T {
        // The cache key is the fully qualified class name. The first call for a class builds a new
        // Retrofit and OkHttpClient, and later calls return the stored proxy.
        val name = clazz.name
        if (apiServiceCache[name] == null) {
            apiServiceCache[name] = retrofit().create(clazz)
        }

        // The unchecked cast holds because the stored value came from retrofit().create(clazz)
        // under the same name.
        @Suppress("UNCHECKED_CAST")
        return apiServiceCache[name] as T
    }

    /**
     * 初始化Retrofit
     */
    private fun retrofit(): Retrofit {
        // The base URL comes from the xmej.baseUrl system property, with the string given here as
        // the fallback. The RxJava2 adapter lets service methods return Flowable.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("xmej.baseUrl", "https://service.example"))
            .client(okHttpClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    fun okHttpClient(): OkHttpClient {
        // Application interceptors see the request in the order added and the response in reverse.
        // On the way back, the logging interceptor logs the body, then checkToken reads it, then
        // encryptAndDecrypt, then headers.
        // queryInterceptor runs only on real network calls and sees the added headers. Timeouts
        // are 5 s for connect and 40 s for read and write.
        return OkHttpClient.Builder()
            .addInterceptor(headersInterceptor())
            .addInterceptor(encryptAndDecryptInterceptor())
            .addInterceptor(checkTokenInterceptor())
            .addInterceptor(loggingInterceptor())
            .addNetworkInterceptor(queryInterceptor())
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .build()
    }

    /***
     * 添加请求头
     */
    private fun headersInterceptor(): Interceptor {
        return Interceptor {
            val token: String
            val userInfo = PandaUtil.getUserInfo()
            // With no user info the token header is still sent, as an empty string.
            token = userInfo?.v ?: ""

            // addHeader appends, so any header of the same name already on the request is kept
            // alongside these.
            val request = it.request()
                .newBuilder()
                .addHeader("app-version-name", "3.3.5")
                .addHeader("app-version-code", 302000.toString())
                .addHeader("system-version", "${Build.MODEL}_Android_${Build.VERSION.SDK_INT}")
                .addHeader("token", token)
                .build()
            it.proceed(request)
        }
    }

    /**
     * token 失效去重新登录
     */
    private fun checkTokenInterceptor(): Interceptor {
        return Interceptor {
            var request = it.request()
            var response = it.proceed(request)

            val mediaType = response.body?.contentType()
            // A body that is neither text nor JSON (a downloaded file) passes on unread.
            if (mediaType != null && mediaType.type != "text" && !mediaType.subtype.contains("json")) return@Interceptor response
            val bodyText =
                response.body?.string()?.trim() // 这里result = response.body().string()已经关闭了流，所以后面重新设置回去
            Log.d(RequestManager::class.java.simpleName, "jsonObject = $bodyText")
            try {
                val root = JSONObject(bodyText)
                // getString throws JSONException when code is missing, and the catch below
                // swallows that, just as it does for a body that is not a JSON object, such as a
                // JSON array.
                if ("300" == root.getString("code")) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
                    // Activity, starts LoginActivity. The response is still returned to the caller
                    // afterwards.
                    val intent = Intent(BaseApplication.getContext(), LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    BaseApplication.getContext().startActivity(intent)
                    Log.d(RequestManager::class.java.simpleName, "token失效")
                    ToastUtils.showLong("登录状态已失效，请重新登录")
                    HomeActivity.homeActivity?.finish()
                    PandaUtil.clearUserInfo()
                }
            } catch (e: JSONException) {
                Log.d(
                    RequestManager::class.java.simpleName, "checkTokenInterceptor：json解析错误"
                )
            }

            // 已经获取到内容的需要重新设置相应的内容，因为被拦截器消费掉了，不重新设置数据的时候会有异常
            if (response.body != null && bodyText != null) {
                // Rebuilds the body from the trimmed text with the original media type; without
                // this, later readers would find the body already consumed.
                val body = ResponseBody.create(mediaType, bodyText)
                response = response.newBuilder().body(body).build()
            }

            return@Interceptor response
        }
    }

    /**
     * 加解密请求和返回的方法
     */
    private fun encryptAndDecryptInterceptor(): Interceptor {
        return Interceptor {
            // The request passes through unchanged; only responses for the listed paths are
            // rewritten.
            var request = it.request()
            var response = it.proceed(request)

            val mediaType = response.body?.contentType()
            val url = request.url.encodedPath
            var bodyText: String? = null
            // Matching is by substring of the encoded path, so /api/user/login matches, and so
            // does any path containing register, such as /registerDevice.
            if (url.contains("user/login")
                || url.contains("validCk")
                || url.contains("register")
                || url.contains("getUserInfo")
                || url.contains("saveAuthenticationInfo")
            ) {
                //   返回结果需要解码
                Log.d(
                    RequestManager::class.java.simpleName, "解码 url = $url"
                )

                bodyText = response.body?.string()?.trim()

                // 解密user数据前
                Log.d(
                    RequestManager::class.java.simpleName, "解码前 = $bodyText"
                )

                try {
                    val root = JSONObject(bodyText)
                    // 解密user数据
                    val user = AESUtil.decrypt(root.getString("user"))
                    root.put("user", JSONObject(user))
                    response = response.newBuilder()
                        .body(ResponseBody.create(mediaType, root.toString()))
                        .build()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Restores the text already read so that a consumed stream is not passed on;
                    // if there was no body, the response is returned as it is.
                    response =
                        bodyText?.let { j -> response.newBuilder().body(ResponseBody.create(mediaType, j)).build() }
                            ?: response
                }
            }
            return@Interceptor response
        }
    }


    /**
     * 通过拦截器的方式获取日志，可以看到请求和返回的数据
     */
    private fun loggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor { message ->
            Log.d(RequestManager::class.java.simpleName, message.toNormal())
        }.apply {
            // BODY level logs request and response lines, headers and full bodies, and each line
            // goes through toNormal first.
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    /***
     * 网络拦截器，直接返回响应，状态码不是200时不做额外处理
     *
     * @return Interceptor
     */
    private fun queryInterceptor(): Interceptor {
        // Returns every response unchanged, whatever its status code.
        return Interceptor { chain ->
            val response: Response = chain.proceed(chain.request())
            if (response.code != Constant.SUCCESS) {
            }
            response
        }
    }

    /**
     * 变换线程
     * @return
     */
    fun <T> applySchedulers(): FlowableTransformer<T, T> {
        // Use this with compose: the subscription and the network call run on the io scheduler,
        // and onNext, onError and onComplete arrive on the Android main thread, where
        // ProgressSubscriber's dialog and toasts are handled.
        return FlowableTransformer<T, T> { flowable ->
            flowable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * 在请求后统一在这里进行字符串转换，避免重复调用  否则会出现：java.lang.IllegalStateException:closed
     * @return 流语句
     */
    fun then() =
        Function<ResponseBody, String> {
            // Reads the whole body as UTF-8 text in one pass, since the body can be read only
            // once.
            ConvertUtils.inputStream2String(it.byteStream(), "UTF-8")
        }

    /**
     * 将返回内容解析为指定类型，解析失败时抛出ApiException
     * @param type 返回数据类型
     */
    fun <T> then(type: Class<T>) =
        object : Function<ResponseBody, T> {
            override fun apply(t: ResponseBody): T {
                val str = ConvertUtils.inputStream2String(t.byteStream(), "UTF-8")
                try {
                    // Only JsonParseException and Gson's subclasses of it become ApiException with
                    // RESULT_PARSE_ERROR, so truncated JSON gives that code with a message
                    // beginning "parse error:".
                    return gson.fromJson(str, type)
                } catch (e: JsonParseException) {
                    throw ApiException(Constant.RESULT_PARSE_ERROR, "parse error: ${e.localizedMessage}")
                }
            }
        }
}
