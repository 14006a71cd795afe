package net.obtatix.client.data

/**
 * 下载信息：地址、是否已解析、过期时间与请求头。
 */
data class DownloadData(
    val url: String = "",
    val resolved: Boolean = true,
    val expiresAt: Long = 0,
    val headers: Map<String, String> = emptyMap()
)
