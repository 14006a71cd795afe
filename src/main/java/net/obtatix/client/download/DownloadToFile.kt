/*
 * Downloads url into dest. probe reports the size and whether ranges work, the size is split into
 * four chunks or one, and launchChunkPulls fetches the chunks concurrently with one shared
 * AtomicLong. A final length check then deletes a file that does not match total.
 */
package net.obtatix.client.download

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

import net.obtatix.client.data.DownloadData

internal suspend fun DownloadEngine.downloadToFile(dest: File, url: String, onProgress: (Float) -> Unit) {
        dest.parentFile?.mkdirs()
        val prob = probe(DownloadData(url))
        val total = prob.total
        val ranged = prob.ranged && total > 0 //须 total>0 才能切块
        // 可切块则分 4 块；否则单块 0..total-1（长度未知时到 Long.MAX_VALUE-1）
        val chunks = if (ranged) ChunkSplitter.split(total, 4) else listOf(ChunkSplitter.Chunk(0, 0L, (if (total > 0) total else Long.MAX_VALUE) - 1))
        val received = AtomicLong(0)
        val raf = RandomAccessFile(dest, "rw")
        try {
            launchChunkPulls(chunks, total, dest, url, received, onProgress) //分块并发：各块写自己的区间（共用 limiter）
        } finally {
            raf.close()
        }
        // This line is reached only if every chunk finished without throwing. 1f is sent before
        // the length check, so full progress can still be followed by the IOException.
        onProgress(1f)
        //落盘后长度与 total 不符则不是完整包：删掉并报错
        if (total > 0 && dest.length() != total) {
            dest.delete()
            throw IOException("安装包长度不符")
        }
    }
