/*
 * Declares the backend endpoints for Retrofit, with paths relative to the base URL set in
 * ApiClient. Every method except qrcodeImage returns the raw ApiEnvelope for ApiClient to unpack.
 * qrcodeImage returns a Response around the raw body so its status and bytes can be checked.
 * Form-posting methods carry @FormUrlEncoded; query parameters left null are omitted from the URL.
 * The platform parameters default to "android".
 */
package net.obtatix.client.data

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * 业务 API：调用返回 [ApiEnvelope]。
 */
interface ApiService {

    /** 提交任务。 */
    @FormUrlEncoded
    @POST("api/client/task")
    suspend fun task(@Field("task") task: String): ApiEnvelope

    /** 查询任务状态。 */
    @GET("api/client/status")
    suspend fun status(@Query("task_id") taskId: Int): ApiEnvelope

    /** 获取下载信息；file_id 可选。 */
    @GET("api/client/download")
    suspend fun download(@Query("task_id") taskId: Int, @Query("file_id") fileId: String? = null): ApiEnvelope

    /** 任务的文件列表。 */
    @GET("api/client/files")
    suspend fun files(@Query("task_id") taskId: Int): ApiEnvelope

    /** 轮询二维码登录状态。 */
    @GET("api/client/poll")
    suspend fun poll(@Query("code") code: String): ApiEnvelope

    /** 获取登录二维码。 */
    @GET("api/client/qrcode")
    suspend fun qrcode(@Query("platform") platform: String = "android"): ApiEnvelope

    /** 微信登录参数。 */
    @GET("api/client/wechat")
    suspend fun wechat(@Query("platform") platform: String = "android"): ApiEnvelope

    /** 提交 code 与微信授权码 wx_code。 */
    @FormUrlEncoded
    @POST("api/client/wechatcode")
    suspend fun wechatCode(@Field("code") code: String, @Field("wx_code") wxCode: String): ApiEnvelope

    /** 刷新 token。 */
    @GET("api/token/refresh")
    suspend fun tokenRefresh(): ApiEnvelope

    /** 检查当前 token。 */
    @GET("api/token/check")
    suspend fun tokenCheck(): ApiEnvelope

    /**
     * There are no parameters; the caller is identified only by the token header that ApiClient's
     * interceptor adds.
     */
    @GET("api/client/profile")
    suspend fun profile(): ApiEnvelope

    /**
     * The package list arrives inside the envelope's data, and ApiClient unwraps it.
     */
    @GET("api/client/packages")
    suspend fun packages(): ApiEnvelope

    /** 购买套餐，默认支付渠道 native。 */
    @FormUrlEncoded
    @POST("api/client/buypackage")
    suspend fun buyPackage(
        @Field("package_id") packageId: Int,
        @Field("pay_channel") payChannel: String = "native"
    ): ApiEnvelope

    /**
     * Success is judged only from the envelope code, since ApiClient does not read the data.
     */
    @FormUrlEncoded
    @POST("api/client/claimpackage")
    suspend fun claimPackage(@Field("package_id") packageId: Int): ApiEnvelope

    /** 查询支付状态。 */
    @GET("api/client/paystatus")
    suspend fun payStatus(@Query("out_trade_no") outTradeNo: String): ApiEnvelope

    @POST("api/user/logout")
    suspend fun logout(): ApiEnvelope

    /** 按完整 URL 获取二维码图片。 */
    @GET
    suspend fun qrcodeImage(@Url url: String): Response<okhttp3.ResponseBody>

    /** 检查客户端版本。 */
    @GET("api/client/version")
    suspend fun version(
        @Query("platform") platform: String = "android",
        @Query("version") version: String,
    ): ApiEnvelope
}
