/*
 * Downloads one inclusive byte range over HTTP Range requests and writes each block at its
 * absolute offset, throttled by the token bucket. Whenever a connection ends early, is judged too
 * slow or fails, the outer loop requests again from the last written position. Link-expiry
 * statuses and a total-length mismatch propagate at once, while other IO errors are retried with a
 * growing delay.
 */
package net.obtatix.client.download

import java.io.IOException
import kotlinx.coroutines.delay
import net.obtatix.client.data.DownloadData
import okhttp3.OkHttpClient

/**
 * 单条连接的分块搬运：按 Range 拉取 [start,end] 区间并落位写盘。
 * 链接失效时抛 [LinkExpiredException]；普通 IO 错误有限次重试。
 */
class ChunkWorker(
    private val http: OkHttpClient,
    private val link: () -> DownloadData,
    /** 预期文件总长：>0 时与 Content-Range 总长比对，不符 ⇒ 直链指向别的文件，按失效处理 */
    private val expectedTotal: Long,
    private val limiter: TokenBucket,
    /** 慢通道判定：窗口内已传 windowBytes、耗时 windowMs ⇒ 是否放弃本连接重连。默认从不放弃。 */
    private val laneTooSlow: (windowBytes: Long, windowMs: Long) -> Boolean = { _, _ -> false },
) {
    companion object {
        private const val BUFFER = 256 * 1024
        private const val MAX_SLOW_SWAPS = 3   // 每次 pull 最多因慢通道放弃连接的次数
        private const val SLOW_WINDOW_MS = 8_000L
    }
    /** 抓取 [start,end] 区间并写入；[onBytes] 上报已写字节数，返回值用于收紧区间终点；[isActive] false ⇒ 退出 */
    suspend fun pull(start: Long, end: Long, writer: PositionalWriter,
                     onBytes: (Long) -> Long, isActive: () -> Boolean) {
        val buf = ByteArray(BUFFER)
        var pos = start
        var limit = end
        var fails = 0
        var slowSwaps = 0
        while (pos <= limit) {
            if (!isActive()) return
            // link() is read again on every attempt, so a refreshed DownloadData takes effect on
            // the next reconnection.
            val req = link().toRequest().header("Range", "bytes=$pos-$limit").build()
            try {
                http.newCall(req).await().use { resp ->
                    when (resp.code) {
                        200, 206 -> {}
                        403, 410, 412 -> throw LinkExpiredException()
                        else -> throw IOException("HTTP ${resp.code}")
                    }
                    // 起点非 0 却拿到 200 ⇒ 服务端忽略了 Range，会从头全量重发
                    if (resp.code == 200 && pos != 0L) {
                        throw IOException("服务端忽略了 Range")
                    }
                    // Content-Range 总长与预期不符 ⇒ 直链指向别的文件，按失效处理
                    val total = parseContentRangeTotal(resp.header("Content-Range"))
                    // The check is skipped when no total could be parsed or no expected size is
                    // known.
                    if (total != null && expectedTotal > 0 && total != expectedTotal) {
                        throw LinkExpiredException()
                    }
                    val input = resp.body?.byteStream() ?: throw IOException("empty body")
                    // 本连接内的写入位置；每写一段即回写到 pos，连接中途出错时从已写处续传
                    val from = pos
                    var cur = pos
                    var connBytes = 0L
                    var t0 = System.currentTimeMillis()
                    while (cur <= limit) {
                        if (!isActive()) return
                        val n = input.read(buf)
                        if (n <= 0) break
                        // This clamps the last read to the range, e.g. 100 bytes left and n =
                        // 262144 writes only 100.
                        val want = minOf(n.toLong(), limit - cur + 1).toInt()
                        limiter.take(want)
                        writer.writeAt(cur, buf, 0, want)
                        cur += want
                        // Keeping pos in step with each block makes the next request resume
                        // exactly where writing stopped.
                        pos = cur
                        // Written bytes are progress, so a drop of this connection starts the failure count over.
                        fails = 0
                        connBytes += want
                        // Taking the minimum means onBytes can only shrink the range and never
                        // extend it.
                        limit = minOf(limit, onBytes(want.toLong()))
                        // 每个窗口检查一次本连接速度；过慢则断开，从当前位置重新请求
                        val elapsed = System.currentTimeMillis() - t0
                        if (elapsed >= SLOW_WINDOW_MS) {
                            if (slowSwaps < MAX_SLOW_SWAPS && laneTooSlow(connBytes, elapsed)) {
                                slowSwaps++
                                break
                            }
                            t0 = System.currentTimeMillis(); connBytes = 0
                        }
                    }
                    val progressed = cur > from
                    // A connection that writes nothing goes through the retry path, so repeated
                    // empty responses hit the limit.
                    if (!progressed) throw IOException("下载连接没有推进任何数据")
                }
            } catch (e: LinkExpiredException) {
                throw e
            } catch (e: IOException) {
                fails++
                if (fails > 3) throw e
                // Failures are counted since the last written byte, so the waits are 400, 800 and
                // 1200 ms, and a fourth failure rethrows.
                delay(400L * fails)
            }
        }
    }
}
