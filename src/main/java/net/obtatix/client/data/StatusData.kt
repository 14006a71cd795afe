/*
 * Status fields with defaults, so each field has a value when absent; fileType maps through
 * ShareFileType.fromInt.
 */
package net.obtatix.client.data

data class StatusData(
    val status: Int = 0,
    val channel: Int = 0,
    val msg: String = "",
    val shareUrl: String = "",
    val fileNames: List<String> = emptyList(),
    val expireTime: Long = 0,
    val expired: Boolean = false,
    val fileType: Int = 0,
    val downloadError: String = ""
)
