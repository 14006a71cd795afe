/*
 * Runs each chunk's pull in its own child coroutine and returns once all of them are done.
 */
package net.obtatix.client.download

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

//分块并发下载：每块一个协程拉同一 url 的不同区间写入 dest；进度 = 所有块累计字节/total（共用 received）。
internal suspend fun DownloadEngine.launchChunkPulls(chunks: List<ChunkSplitter.Chunk>, total: Long, dest: File, url: String, received: AtomicLong, onProgress: (Float) -> Unit) {
    // If one chunk throws, the scope cancels the other chunks and rethrows the exception to
    // downloadToFile.
    coroutineScope { //子协程失败传播 + 全部 settle
        for (c in chunks) launch { pullChunkToFile(total, dest, c, url, received, onProgress) }
    }
}
