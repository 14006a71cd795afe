package net.obtatix.client.data

/** 表示需要登录的异常。 */
class UnauthorizedException(message: String = "请先登录") : Exception(message)
