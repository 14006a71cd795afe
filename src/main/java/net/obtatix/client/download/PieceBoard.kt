/*
 * Tracks download pieces as inclusive byte ranges with per-piece done counts and hands out
 * unleased unfinished pieces by index. When none are left, it splits the largest remaining range
 * so idle workers share it. Workers call leaseNext, then advance or complete with that index,
 * while received, snapshot and lanes report progress. Indices stay stable because pieces are only
 * appended or replaced in place.
 */
package net.obtatix.client.download

/**
 * 动态工作窃取棋盘。
 * 线程安全: 所有对 piece 列表、领取集合和运行计数的读写都在 [lock] 内进行。
 */
class PieceBoard(pieces: List<ProgressStore.ChunkProgress>) {
    private val lock = Any()
    private val chunks = pieces.toMutableList() // lease 拆分时追加, advance/complete 原地替换
    private val leased = HashSet<Int>()
    private var receivedBytes = pieces.sumOf { it.done } // 运行计数(增量更新,不必每次 O(n) 重算)

    val received: Long get() = synchronized(lock) { receivedBytes }
    val size: Int get() = synchronized(lock) { chunks.size }
    fun allDone(): Boolean = synchronized(lock) { chunks.all { it.done >= lengthOf(it) } }
    /** 取第 [index] 片的值快照 */
    fun pieceAt(index: Int): ProgressStore.ChunkProgress = synchronized(lock) { chunks[index] }

    /** 取一个待下载 piece:优先未领取的 pending piece;全领了则从"剩余最大"处偷一半实现动态均衡 */
    fun leaseNext(): Int = synchronized(lock) {
        for (i in chunks.indices) {
            // Each pending piece is handed out only once, since leased.add returns false for an
            // index already taken.
            if (chunks[i].done < lengthOf(chunks[i]) && leased.add(i)) return i
        }
        // 偷: 找剩余最多(剩余量 = 长度-已下完)的 piece, 把其剩余部分的后一半切给新 piece(不重叠交付)
        var victim = -1; var best = 0L
        for (i in chunks.indices) {
            val remain = lengthOf(chunks[i]) - chunks[i].done
            if (remain > best) { best = remain; victim = i }
        }
        if (victim < 0 || best < ChunkSplitter.MIN_CHUNK) return -1 // 剩余太少不值得拆
        val c = chunks[victim]
        // Example: c = 0..999 with done 200 gives best 800 and mid 600, so the victim keeps 0..599
        // and the new piece covers 600..999.
        val mid = c.end - best / 2 + 1
        chunks[victim] = c.copy(end = mid - 1)
        chunks.add(ProgressStore.ChunkProgress(mid, c.end, 0))
        leased.add(chunks.size - 1)
        return chunks.size - 1
    }

    /** 推进第 [index] 片的已下字节数(限制在片长度内)并更新运行计数, 返回该片的 end */
    fun advance(index: Int, bytes: Long): Long = synchronized(lock) {
        // Done is clamped to the piece length, so an overshooting write adds at most the rest of
        // the piece to receivedBytes.
        val c = chunks[index]; val nd = (c.done + bytes).coerceIn(0, lengthOf(c))
        receivedBytes += nd - c.done
        chunks[index] = c.copy(done = nd); c.end
    }

    fun complete(index: Int) = synchronized(lock) {
        val c = chunks[index]; receivedBytes += lengthOf(c) - c.done
        chunks[index] = c.copy(done = lengthOf(c))
    }

    /** 按 offset 排序的只读快照, 每个 chunk 一行 */
    fun snapshot(): List<ProgressStore.ChunkProgress> =
        synchronized(lock) { chunks.sortedBy { it.start } }

    /** 按文件偏移均分 [count] 段展示进度(区间为分摊长度)。[total] 为用于划分通道的总长度 */
    fun lanes(count: Int, total: Long): List<Float> = synchronized(lock) {
        // Example: a piece starting at 500 with n 4 and total 1000 falls into lane 2; the lane
        // count is capped at the number of pieces.
        val n = count.coerceIn(1, chunks.size.coerceAtLeast(1))
        val span = total.coerceAtLeast(1)
        val agg = LongArray(n); val len = LongArray(n)
        for (c in chunks) {
            val lane = ((c.start * n) / span).coerceIn(0L, (n - 1).toLong()).toInt()
            agg[lane] += c.done; len[lane] += lengthOf(c)
        }
        List(n) { i -> if (len[i] <= 0) 0f else (agg[i].toDouble() / len[i]).toFloat().coerceIn(0f, 1f) }
    }

    private fun lengthOf(c: ProgressStore.ChunkProgress) = (c.end - c.start + 1).coerceAtLeast(0)

}
