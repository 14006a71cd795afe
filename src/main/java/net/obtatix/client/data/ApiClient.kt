/*
 * Wraps the Retrofit ApiService so that callers get typed data or an exception instead of a raw
 * envelope. Each business call goes through call, which turns an HTTP 401 into a cleared token and
 * UnauthorizedException. Then unpack or unpackUnit reads the envelope code: 1 is success, 401
 * clears the token, and any other code becomes ApiException carrying msg and any web_url. The
 * shared OkHttp client reads the stored token on every request, so a cleared token takes effect on
 * the next call. Image fetches skip the envelope entirely.
 */
package net.obtatix.client.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.util.concurrent.TimeUnit
import net.obtatix.client.download.await
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 后端地址：系统属性 obtatix.site.url，默认指向本机回环上的后端。 */
val SITE_URL: String = System.getProperty("obtatix.site.url") ?: "http://127.0.0.1:18765/"

/** 一些通过 gson 读出来但为 null/JsonNull 的 JsonElement 辅助判断。 */
internal fun JsonElement?.isNullOrJsonNull(): Boolean = this == null || this.isJsonNull

/** 取 JSON 对象中的 web_url 字段；不是对象或字段缺失时为 null。 */
internal fun JsonElement?.webUrl(): String? =
    this?.takeIf { it.isJsonObject }?.asJsonObject?.get("web_url")?.takeUnless { it.isJsonNull }?.asString

/** PNG 文件头魔数判断。 */
internal fun ByteArray.isPng(): Boolean =
    size >= 8 &&
    this[0] == 0x89.toByte() &&
    this[1] == 0x50.toByte() &&
    this[2] == 0x4E.toByte() &&
    this[3] == 0x47.toByte() &&
    this[4] == 0x0D.toByte() &&
    this[5] == 0x0A.toByte() &&
    this[6] == 0x1A.toByte() &&
    this[7] == 0x0A.toByte()

/**
 * 高层 API 客户端。按 code 解包信封：
 *   1       → 返回 data
 *   401     → 清 token、抛 UnauthorizedException
 *   其它    → 抛 ApiException(code,msg,web_url)
 */
class ApiClient(private val tokens: TokenStore) {
    // Snake-case JSON keys map onto camelCase fields, for example expires_at onto
    // DownloadData.expiresAt; the same instance backs the Retrofit converter below.
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)       // 跟随重定向
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val t = tokens.get()
            // The token is read fresh for each request; when the stored value is empty the request
            // is sent without a "token" header.
            val req = if (t.isEmpty()) chain.request()
            else chain.request().newBuilder().header("token", t).build()
            chain.proceed(req)
        }
        .build()

    // 不带 token 拦截器的直连客户端，供 avatarImage 取站外资源用。
    private val bareHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val service: ApiService = Retrofit.Builder()
        .baseUrl(SITE_URL.trimEnd('/') + "/")
        .client(http)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    // ---- auth ----
    suspend fun qrcode(): QrcodeData = unpack(call { service.qrcode() })

    /** 取二维码图片字节。非成功或不是 PNG 时抛 ApiException。 */
    suspend fun qrcodeImage(url: String): ByteArray {
        // The full URL bypasses the base URL, but the request still uses the token-adding client.
        val resp = service.qrcodeImage(url)
        // A non-2xx status becomes ApiException with the HTTP status code and an empty message.
        if (!resp.isSuccessful) throw ApiException(resp.code(), "")
        // The body is read once and closed by use; a missing body is reported as code 0.
        val bytes = resp.body()?.use { it.bytes() }
            ?: throw ApiException(0, "")
        // The first eight bytes must match the PNG signature, so a body shorter than eight bytes
        // is rejected as well.
        if (!bytes.isPng()) throw ApiException(0, "服务器返回的二维码图片无效")
        return bytes
    }

    /** 直连远程 URL 取头像字节（不带 token，不走信封）；失败抛 ApiException。 */
    suspend fun avatarImage(url: String): ByteArray {
        val req = Request.Builder().url(url).build()
        // The response is closed by use once the bytes are read or the error is thrown.
        return bareHttp.newCall(req).await().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "头像加载失败")
            resp.body.bytes()
        }
    }

    suspend fun wechat(): WechatData = unpack(call { service.wechat() })
    suspend fun wechatCode(code: String, wxCode: String): PollData =
        unpack(call { service.wechatCode(code, wxCode) })
    suspend fun poll(code: String): PollData = unpack(call { service.poll(code) })

    // ---- subscribe ----
    suspend fun profile(): Profile = unpack(call { service.profile() })
    // Only the list inside PackageListData is returned.
    suspend fun packages(): List<PackageOffer> =
        unpack<PackageListData>(call { service.packages() }).packages
    suspend fun buyPackage(packageId: Int, payChannel: String = "native"): PayOrder =
        unpack(call { service.buyPackage(packageId, payChannel) })

    // unpackUnit accepts code 1 even with no data, whereas unpack would throw ApiException(0) in
    // that case.
    suspend fun claimPackage(packageId: Int) = unpackUnit(call { service.claimPackage(packageId) })
    suspend fun payStatus(outTradeNo: String): PayStatus = unpack(call { service.payStatus(outTradeNo) })

    // ---- task ----
    suspend fun submitTask(task: String): TaskData = unpack(call { service.task(task) })

    suspend fun status(taskId: Int): StatusData = unpack(call { service.status(taskId) })

    // 接口错误与未登录直接抛出；其它异常再请求一次。
    suspend fun files(taskId: Int): FilesData = try {
        unpack<FilesData>(call { service.files(taskId) })
    } catch (e: ApiException) {
        // These two catches must stay ahead of Exception, so that business errors and logouts
        // escape without a retry.
        throw e
    } catch (e: UnauthorizedException) {
        throw e
    } catch (e: Exception) {
        // There is a single retry with no delay, and anything it throws reaches the caller.
        unpack<FilesData>(call { service.files(taskId) })
    }

    // When fileId is null, Retrofit leaves file_id out of the query.
    suspend fun download(taskId: Int, fileId: String? = null): DownloadData =
        unpack(call { service.download(taskId, fileId) })

    // 与当前版完全一致 → data 无字段（相当于 null）→ 返 null。
    suspend fun version(current: String): VersionInfo? {
        // This calls call directly rather than unpack so the data can be inspected before
        // unpacking.
        val env = call { service.version("android", current) }
        // Code 1 with null or JsonNull data means there is no newer version and returns null. Any
        // other code still goes through unpack and throws.
        if (env.code == 1 && env.data.isNullOrJsonNull()) return null
        return unpack<VersionInfo>(env)
    }

    // ---- token ----
    suspend fun tokenCheck(): TokenData = unpack(call { service.tokenCheck() })
    suspend fun tokenRefresh(): TokenData = unpack(call { service.tokenRefresh() })

    suspend fun logout() {
        // Any failure here is swallowed, including UnauthorizedException, which has already
        // cleared the token.
        runCatching { call { service.logout() } }
        tokens.clear() // 无论服务端是否成功都丢本地 token
    }

    // ---- 内部 ----
    private suspend fun call(block: suspend () -> ApiEnvelope): ApiEnvelope = try {
        // Only Retrofit's HttpException is translated here; other exceptions such as IOException
        // pass through unchanged.
        block()
    } catch (e: HttpException) {
        // Non-401 HTTP errors are rethrown as HttpException.
        if (e.code() == 401) {
            tokens.clear()
            throw UnauthorizedException()
        }
        throw e
    }

    // Reified T lets gson.fromJson use T::class.java. For example,
    // {"code":2,"msg":"x","data":{"web_url":"u"}} becomes ApiException(2, "x", "u").
    private inline fun <reified T> unpack(env: ApiEnvelope): T {
        return when {
            env.code == 1 -> {
                // A success code with null data is treated as an error with code 0; ifBlank turns
                // a whitespace-only msg into "".
                if (env.data == null || env.data.isJsonNull) throw ApiException(0, env.msg.ifBlank { "" })
                gson.fromJson(env.data, T::class.java)
            }
            // A 401 inside an HTTP 200 envelope is handled the same way as an HTTP 401.
            env.code == 401 -> {
                tokens.clear()
                throw UnauthorizedException(env.msg.ifBlank { "" })
            }
            else -> throw ApiException(env.code, env.msg.ifBlank { "" }, env.data.webUrl())
        }
    }

    // 无 data 的写操作（如领取），只校验信封。
    private fun unpackUnit(env: ApiEnvelope) {
        when {
            env.code == 1 -> return
            env.code == 401 -> {
                tokens.clear()
                throw UnauthorizedException(env.msg.ifBlank { "" })
            }
            else -> throw ApiException(env.code, env.msg.ifBlank { "" }, env.data.webUrl())
        }
    }

    companion object {
        /**
         * This gives the same normalised form as the Retrofit base URL.
         */
        fun siteUrl(): String = SITE_URL.trimEnd('/') + "/"
    }
}
