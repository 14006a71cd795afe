/*
 * Turns a caught error into a message for the user by testing known app and network exception
 * types in order, then falling back to the error's own non-blank message.
 */
package net.obtatix.client.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

object NetworkErrors {
    fun human(e: Throwable): String = when (e) {
        is UnauthorizedException -> e.message ?: "请先登录"
        is ApiException -> e.message
        is SocketTimeoutException -> "服务器响应超时，请稍后重试"
        is UnknownHostException -> "无法解析服务器地址"
        is ConnectException -> "无法连接服务器"
        is HttpException -> when (e.code()) {
            // Only status 401 gets its own text; any other status shows its numeric code.
            401 -> "登录已过期，请重新扫码"
            else -> "服务器 HTTP ${e.code()}"
        }
        else -> e.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
    }
}
