/*
 * Reads and writes Settings in a private SharedPreferences file, one key per field. Load and save
 * clamp the numeric fields to the same ranges, so an out-of-range stored value never reaches a
 * Settings instance.
 */
package net.obtatix.client.data

import android.content.Context

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class SettingsStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Fallbacks equal the Settings defaults. chunkCount is held to 1..8 and maxConcurrent to 1..3,
     * so a stored maxConcurrent of 10 loads as 3. A null downloadDir becomes empty.
     */
    fun load(): Settings = Settings(
        chunkCount = prefs.getInt("chunkCount", 4).coerceIn(1, 8),
        maxConcurrent = prefs.getInt("maxConcurrent", 3).coerceIn(1, 3),
        speedLimitKbps = prefs.getInt("speedLimitKbps", 0).coerceAtLeast(0),
        downloadDir = prefs.getString("downloadDir", "") ?: "",
        useAppPrivateDir = prefs.getBoolean("useAppPrivateDir", true),
        wifiOnly = prefs.getBoolean("wifiOnly", false),
        notificationsGranted = prefs.getBoolean("notificationsGranted", false),
        ignoreBatteryOptimization = prefs.getBoolean("ignoreBatteryOptimization", false),
        autoCheckUpdate = prefs.getBoolean("autoCheckUpdate", true)
    )

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following load sees the new values but a process crash can lose the write.
     */
    fun save(s: Settings) = prefs.edit()
        .putInt("chunkCount", s.chunkCount.coerceIn(1, 8))
        .putInt("maxConcurrent", s.maxConcurrent.coerceIn(1, 3))
        .putInt("speedLimitKbps", s.speedLimitKbps.coerceAtLeast(0))
        .putString("downloadDir", s.downloadDir)
        .putBoolean("useAppPrivateDir", s.useAppPrivateDir)
        .putBoolean("wifiOnly", s.wifiOnly)
        .putBoolean("notificationsGranted", s.notificationsGranted)
        .putBoolean("ignoreBatteryOptimization", s.ignoreBatteryOptimization)
        .putBoolean("autoCheckUpdate", s.autoCheckUpdate)
        .apply()
}
