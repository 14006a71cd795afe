/*
 * Turns elapsed seconds into a progress percentage capped at 95, and turns a percentage into one
 * of the step messages, so percent's output can feed message.
 */
package net.obtatix.client.data

import kotlin.math.exp

/**
 * 转存进度的纯计算：前 [FULL_SCALE_SECONDS] 秒从 10 线性涨到 85，
 * 之后渐近逼近 95，不会到 100。
 */
object TransferProgress {
    const val TIMEOUT_MS = 20L * 60 * 1000
    const val MAX_HTTP_FAILS = 5
    const val FULL_SCALE_SECONDS = 120.0  // 线性阶段的时长（秒）
    const val POLL_MS = 2000L

    val steps = listOf(
        "正在验证链接有效性…",
        "解析网盘文件信息…",
        "正在建立高速通道…",
        "进行文件转存中…",
        "文件转存结束…",
    )

    fun percent(elapsedSeconds: Double): Float {
        val t = elapsedSeconds.coerceAtLeast(0.0)
        val p = if (t <= FULL_SCALE_SECONDS) {
            // At 60 seconds this gives 10 + 75 × 0.5 = 47.5.
            10 + 75 * (t / FULL_SCALE_SECONDS)
        } else {
            10 * (1 - exp(-(t - FULL_SCALE_SECONDS) / FULL_SCALE_SECONDS)) + 85
        }
        return p.toFloat().coerceAtMost(95f)
    }

    fun message(percent: Float): String {
        // 47.5 / 22 gives index 2. Since percent never exceeds 95, index 4 is reached only when
        // 100 is passed in directly.
        val idx = if (percent >= 100f) 4 else (percent / 22f).toInt().coerceIn(0, 3)
        return steps[idx]
    }
}
