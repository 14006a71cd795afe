package net.obtatix.client.data

/** 业务错误：携带 envelope 的 code 与可能的 [webUrl]。 */
class ApiException(val code: Int, override val message: String, val webUrl: String? = null) : Exception(message)
