/*
 * Holds the current download link and replaces it through the injected refresh under a mutex, so
 * concurrent expiry callers queue and later ones within the interval receive the already refreshed
 * url.
 */
package net.obtatix.client.download

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.obtatix.client.data.DownloadData

/**
 * 链接过期后通过注入的 [refresh] 重新获取下载链接，
 * 多路并发过期时由 [mutex] 串行化, 最小间隔内直接复用已刷新的结果。
 */
class LinkRefresher(
    initial: DownloadData,
    private val minIntervalMs: Long = 10_000,
    private val refresh: suspend () -> DownloadData,
) {
    private val mutex = Mutex()
    @Volatile var link: DownloadData = initial; private set
    private var lastRefreshAt = 0L
    var refreshCalls = 0; private set
    var failCount = 0; private set

    val url: String get() = link.url

    /** 多路 Segment 并发过期时，只有第一个真正刷新，之后复用(受最小间隔约束) */
    suspend fun onExpired(): String = mutex.withLock {
        val now = System.currentTimeMillis()
        // lastRefreshAt starts at 0, so the first expiry always refreshes; with the default 10000
        // ms, a caller arriving 3000 ms later just gets the new url.
        if (lastRefreshAt > 0 && now - lastRefreshAt < minIntervalMs) return@withLock url
        refreshCalls++
        link = refresh()
        lastRefreshAt = System.currentTimeMillis()
        failCount = 0
        url
    }

    /** 累计刷新失败次数 */
    fun markFail() { failCount++ }
    fun exhausted(maxFails: Int = 3): Boolean = failCount >= maxFails
}
