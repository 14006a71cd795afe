package net.obtatix.client.download

import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import net.obtatix.client.data.DownloadData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/** 直链失效（403/410/412，或 Content-Range 总长对不上）：需要换新链接后续传。 */
class LinkExpiredException(message: String = "下载地址已失效") : IOException(message)

/** 以挂起方式执行 OkHttp 调用；协程取消时取消请求。 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { runCatching { cancel() } }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response) { response.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
}

/** `bytes 0-1/1234` → 1234；缺失、`*` 或格式不对 → null。 */
fun parseContentRangeTotal(header: String?): Long? =
    header?.substringAfterLast('/', "")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }

/** 下载直链的 GET 请求（带服务端下发的请求头；Range 与 Host 由调用方决定）。 */
fun DownloadData.toRequest(): Request.Builder = Request.Builder().url(url).get().apply {
    headers.forEach { (k, v) ->
        val kl = k.lowercase()
        if (kl != "range" && kl != "host") header(k, v)
    }
}

/**
 * 响应声明的文件 MD5（小写 hex）：Content-MD5 为 hex 或 base64 均可；
 * 没有该头而 [body] 恰是整个文件时，取 body 的 MD5；都没有则为空串。
 */
fun md5Of(resp: Response, body: ByteArray?): String {
    val header = resp.header("Content-MD5").orEmpty().trim()
    if (Regex("[0-9a-fA-F]{32}").matches(header)) return header.lowercase()
    val decoded = runCatching { java.util.Base64.getDecoder().decode(header) }.getOrNull()
    if (decoded != null && decoded.size == 16) return decoded.joinToString("") { "%02x".format(it) }
    val total = parseContentRangeTotal(resp.header("Content-Range")) ?: resp.body.contentLength()
    if (body == null || total != body.size.toLong()) return ""
    return MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
}
