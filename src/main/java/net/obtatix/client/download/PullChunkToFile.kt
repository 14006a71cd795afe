/*
 * Fetches one byte range into dest through its own file channel, using a ChunkWorker that shares
 * the engine limiter. Each delta is added to the shared counter so progress covers all chunks.
 */
package net.obtatix.client.download

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

import net.obtatix.client.data.DownloadData

internal suspend fun DownloadEngine.pullChunkToFile(
    total: Long,
    dest: File,
    c: ChunkSplitter.Chunk,
    url: String,
    received: AtomicLong,
    onProgress: (Float) -> Unit,
) {
    val worker = ChunkWorker(http, { DownloadData(url) }, total, limiter) //全局下载限速——所有分块共用
    val channel = RandomAccessFile(dest, "rw").channel
    try {
        worker.pull(c.start, c.end, DownloadEngine.ChannelWriter(channel), { delta ->
            val cur = received.addAndGet(delta)
            // No progress is sent when total is unknown (0). For example, 3 MB received of 12 MB
            // reports 0.25.
            if (total > 0) onProgress((cur.toFloat() / total).coerceIn(0f, 1f))
            c.end
        }, { true })
    } finally {
        channel.close() //关 fd
    }
}
