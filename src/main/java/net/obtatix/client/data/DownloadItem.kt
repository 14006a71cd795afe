/*
 * Holds one download's state as an immutable record and derives its display values: a progress
 * fraction, percent text, a label for each state, and rate and ETA text that show placeholders
 * unless the state is Running.
 */
package net.obtatix.client.data

data class DownloadItem(
    val id: Int,
    val taskId: Int = 0,
    val fileId: String = "",
    val name: String = "",
    val size: Long = 0,
    val state: DownloadState = DownloadState.Queued,
    val lanes: List<Float> = emptyList(),
    val carried: List<Float> = emptyList(),
    val received: Long = 0,
    val speed: Double = 0.0,
    val etaSeconds: Double = 0.0,
    val error: String = "",
    val expanded: Boolean = true,
) {
    /**
     * A size of zero or less gives 0. For example, 512 of 1024 bytes gives 0.5, and a received
     * count above size is clamped to 1.
     */
    val progress: Float get() = if (size > 0) (received.toFloat() / size).coerceIn(0f, 1f) else 0f

    val percentText: String get() = "%.0f%%".format(progress * 100)

    val statusText: String get() = when (state) {
        DownloadState.Queued -> "排队中"
        DownloadState.Running -> "下载中"
        DownloadState.Paused -> "已暂停"
    DownloadState.Refreshing -> "下载地址已刷新 · 续传中"
        DownloadState.Completed -> "已完成"
        DownloadState.Failed -> error.ifEmpty { "下载失败" }
    }

    val rateText: String get() = if (state == DownloadState.Running) Fmt.rate(speed) else "--"

    val etaText: String get() = if (state == DownloadState.Running) Fmt.eta(etaSeconds) else "--:--"
}
