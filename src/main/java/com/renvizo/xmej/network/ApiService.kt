/*
 * Retrofit declaration of the app's HTTP endpoints, each returning an RxJava Flowable. Fixed paths
 * serve version checks, login, registration, SMS codes, password reset and user info. The @Url
 * methods accept any address, so callers such as ApiFactory and RequestPlugin can reach arbitrary
 * endpoints with their own fields and headers.
 */
package com.renvizo.xmej.network

import com.renvizo.xmej.entity.CommonRequestResult
import com.renvizo.xmej.entity.HomeDetailResult
import com.renvizo.xmej.entity.LoginResult
import com.renvizo.xmej.entity.SmsCodeResult
import com.renvizo.xmej.entity.ValidCkBean
import com.renvizo.xmej.entity.VersionResult

import io.reactivex.Flowable

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    /**
     * Sends package and type as URL-encoded form fields in the request body.
     */
    @FormUrlEncoded
    @POST("/api/DownloadApp/getNewAppVersionAndDesc")
    fun checkVersion(
        @Field("package") packageName: String,
        @Field("type") type: String
    ): Flowable<VersionResult>

    @GET
    @Streaming
    fun downloadFile(@Url url: String): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST("/api/user/login")
    fun login(@FieldMap options: Map<String, String>): Flowable<LoginResult>

    @FormUrlEncoded
    @POST("/api/user/register")
    fun register(@FieldMap params: Map<String, String>): Flowable<CommonRequestResult>

    @FormUrlEncoded
    @POST("/zhixines/api/CS_SMSAuth/getcode")
    fun getSmsCode(@FieldMap options: Map<String, String>): Flowable<SmsCodeResult>

    @FormUrlEncoded
    @POST("/zhixines/api/CS_SMSAuth/valid")
    fun validSmsCode(@FieldMap options: Map<String, String>): Flowable<CommonRequestResult>

    @FormUrlEncoded
    @POST("/zhixines/api/xiaoxi/mima")
    fun resetPwd(@FieldMap options: Map<String, String>): Flowable<CommonRequestResult>

    @FormUrlEncoded
    @POST("/api/user/touristlogin")
    fun visitorLogin(@FieldMap options: Map<String, String>): Flowable<LoginResult>

    @FormUrlEncoded
    @POST("/api/user/validCk")
    fun validCk(@FieldMap options: Map<String, String>): Flowable<ValidCkBean>

    /**
     * Takes a prebuilt RequestBody, so unlike the form methods the caller chooses its content type
     * and encoding.
     */
    @POST("/pmbank/user/login")
    fun loginByDevice(@Body options: RequestBody): Flowable<HttpResult<String>>

    /*获取用户信息*/
    @FormUrlEncoded
    @POST("/api/user/getUserInfo")
    fun getUserInfo(@FieldMap options: Map<String, String>): Flowable<LoginResult>//用户信息

    /*首页数据*/
    @GET("/api/district/sel_city")
    fun getCity(): Flowable<HomeDetailResult>

    @GET
    fun getHomeDetail(@Url url: String): Flowable<HomeDetailResult>

    /**
     * Every map entry becomes a form field; RequestPlugin calls this one.
     */
    @FormUrlEncoded
    @POST
    fun formPost(
        @Url url: String,
        @FieldMap options: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST
    fun post(
        @Url url: String,
        @FieldMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): Flowable<ResponseBody>

    /**
     * Params become URL query parameters here rather than body fields.
     */
    @GET
    fun get(
        @Url url: String,
        @QueryMap params: Map<String, String>,
        @HeaderMap headers: Map<String, String>
    ): Flowable<ResponseBody>
}
