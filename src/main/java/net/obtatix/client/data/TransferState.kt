package net.obtatix.client.data

/**
 * 转存流程的不可变状态快照。
 */
data class TransferState(
    val running: Boolean = false,
    val percent: Float = 0f,
    val message: String = "",
    val error: String = "",
    val taskId: Int = 0,
    val status: Int = 0,
    val channel: Int = 0,
    val msg: String = "",
    val shareUrl: String = "",
    val fileNames: List<String> = emptyList(),
    val expireTime: Long = 0,
    val expired: Boolean = false,
    val fileType: ShareFileType = ShareFileType.Unknown,
    val downloadError: String = "",
)
