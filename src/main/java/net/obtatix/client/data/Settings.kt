/*
 * Holds the download and app preferences as an immutable value with defaults, and renders the
 * speed limit as display text.
 */
package net.obtatix.client.data

data class Settings(
    val chunkCount: Int = 4,
    val maxConcurrent: Int = 3,
    val speedLimitKbps: Int = 0,
    val downloadDir: String = "",
    val useAppPrivateDir: Boolean = true,
    val wifiOnly: Boolean = false,
    val notificationsGranted: Boolean = false,
    val ignoreBatteryOptimization: Boolean = false,
    val autoCheckUpdate: Boolean = true
) {
    /**
     * Zero or negative gives the no-limit text; under 1024 shows KB/s; otherwise divides by 1024,
     * so 1536 shows 1.5 MB/s.
     */
    fun getSpeedLimitText(): String = when {
        speedLimitKbps <= 0 -> "不限速"
        speedLimitKbps < 1024 -> "限速 ${speedLimitKbps} KB/s"
        else -> "限速 %.1f MB/s".format(speedLimitKbps / 1024f)
    }
}
