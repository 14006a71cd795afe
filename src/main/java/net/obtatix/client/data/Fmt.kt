/*
 * Turns byte counts, byte rates, epoch-second timestamps and remaining seconds into display
 * strings, with each function working on its own.
 */
package net.obtatix.client.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 格式化工具。 */
object Fmt {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /** 字节数格式化: 1.5 KB / 3.0 GB */
    fun size(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        var v = bytes.toDouble()
        var i = 0
        // Divides by 1024 until the value is below 1024 or the unit reaches TB, so 1536 bytes
        // gives 1.5 KB.
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        // Plain bytes and values of 100 or more drop the decimal place.
        return if (i == 0 || v >= 100) "%.0f %s".format(v, units[i])
        else "%.1f %s".format(v, units[i])
    }

    /** 速度格式化: B/s → "1.23 MB/s" */
    fun rate(bytesPerSecond: Double): String {
        if (bytesPerSecond < 1) return "0.00 MB/s"
        val mb = bytesPerSecond / 1024 / 1024
        // Rates below 1 MB/s show whole KB/s, so 512000 B/s gives 500 KB/s.
        return if (mb >= 1) "%.2f MB/s".format(mb)
        else "%.0f KB/s".format(bytesPerSecond / 1024)
    }

    /** 日期（秒级时间戳）→ "yyyy-MM-dd" */
    fun date(epochSeconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date(epochSeconds * 1000))

    /**
     * 距离 epochSeconds（秒级时间戳）还有几天（向上取整）；
     * 时间戳 <=0 时返回 0。
     */
    fun daysUntil(epochSeconds: Long): Int {
        if (epochSeconds <= 0) return 0
        val diffMillis = epochSeconds * 1000.0 - System.currentTimeMillis()
        // Rounds up, so any part of a day left counts as a full day, and past timestamps clamp to
        // 0.
        val days = Math.ceil(diffMillis / (24.0 * 60.0 * 60.0 * 1000.0)).toInt()
        return days.coerceAtLeast(0)
    }

    /** 剩余秒 → "H:MM:SS" 或 "MM:SS" */
    fun eta(seconds: Double): String {
        if (seconds <= 0 || seconds.isInfinite()) return "--:--"
        val h = seconds / 3600
        // Times of 100 hours or more show this fixed cap.
        if (h >= 100) return "99:59:59"
        return if (h >= 1) "%d:%02d:%02d".format(h.toInt(), ((seconds % 3600) / 60).toInt(), (seconds % 60).toInt())
        else "%02d:%02d".format((seconds / 60).toInt(), (seconds % 60).toInt())
    }
}
