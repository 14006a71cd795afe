package net.obtatix.client.data

import com.google.gson.JsonElement

/**
 * 服务端业务 envelope：{"code":0,"msg":"","data":{...},"time":1710000000}
 *
 * 业务数据统一在 [data] 里面自行解析。
 */
data class ApiEnvelope(
    val code: Int = 0,
    val msg: String = "",
    val time: Long = 0,
    val data: JsonElement? = null
)
