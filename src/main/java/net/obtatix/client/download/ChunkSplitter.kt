package net.obtatix.client.download

/**
 * Splits a file's byte range into [Chunk]s for parallel downloads.
 *
 * A chunk never drops below [MIN_CHUNK] bytes, unless the file itself is smaller.
 *
 * Chunk boundaries are derived from the file size and requested count alone, so
 * an interrupted download re-derives identical boundaries on resume.
 */
object ChunkSplitter {
    /** Minimum bytes per chunk — segment granularity. */
    const val MIN_CHUNK = 4L * 1024 * 1024

    /** Maximum bytes per piece of the grid built by [pieceGrid]. */
    const val MAX_PIECE = 32L * 1024 * 1024

    /**
     * Split [total] bytes into at most [requested] contiguous chunks.
     *
     * The number of chunks actually returned is capped so each is at least
     * [MIN_CHUNK] bytes. A [total] that is zero or negative returns an empty list.
     */
    fun split(total: Long, requested: Int): List<Chunk> {
        if (total <= 0) return emptyList()
        val maxChunks = (total / MIN_CHUNK).toInt().coerceAtLeast(1)
        // A requested count of zero or less still yields one chunk.
        val n = requested.coerceIn(1, maxChunks)
        if (n == 1) return listOf(Chunk(0, 0L, total - 1))
        val size = total / n
        return List(n) { i ->
            val start = i.toLong() * size
            // The last chunk absorbs the remainder. For example, total 10 and n = 3 give [0,2],
            // [3,5], [6,9].
            val end = if (i == n - 1) total - 1 else start + size - 1
            Chunk(i, start, end)
        }
    }

    /**
     * The piece grid for a [total]-byte file: contiguous ranges
     * of `~total/64`, clamped to `[MIN_CHUNK, MAX_PIECE]`, each starting with
     * `done = 0`. Last piece shorter as needed to tile [0, total).
     */
    fun pieceGrid(total: Long): List<ProgressStore.ChunkProgress> {
        require(total > 0) { "total must be positive" }
        // Example: 100 MiB / 64 is about 1.56 MiB, which is raised to 4 MiB, giving 25 pieces.
        val piece = (total / 64 + 1).coerceIn(MIN_CHUNK, MAX_PIECE)
        // Ceiling division avoids an empty trailing piece. For example, 8 MiB with 4 MiB pieces
        // gives 2 pieces, not 3.
        val nPieces = ((total - 1) / piece + 1).toInt()
        return List(nPieces) { i ->
            val start = i.toLong() * piece
            val end = minOf(start + piece, total) - 1
            ProgressStore.ChunkProgress(start, end, 0)
        }
    }

    /**
     * Map [saved] (recorded against a different grid) onto [grid]. A
     * piece's `done` is the overlap of `[piece.start, piece.end]` with the
     * **contiguous prefix** of each overlapping saved `ChunkProgress` (i.e.
     * `[s.start, s.start + s.done)`), which is the only part of a saved
     * segment all of whose bytes are known written.
     *
     * The easy mistake is `done = piece ∩ [s.start, s.end]` — naive `piece ∩
     * segment` overcounts a segment with a mid-segment written prefix, e.g.
     * saved `{[0, 4MB], done = 100}` and new piece `[0, 1MiB]` would claim
     * 1 MiB written when only the first 100 bytes are, and a resume would skip
     * the bytes after byte 100 entirely.
     */
    fun mapToPieces(
        saved: List<ProgressStore.ChunkProgress>,
        grid: List<ProgressStore.ChunkProgress>,
    ): List<ProgressStore.ChunkProgress> {
        if (saved.isEmpty()) return grid
        val ordered = saved.sortedBy { it.start }
        val out = ArrayList<ProgressStore.ChunkProgress>(grid.size)
        // The cursor j is not reset between pieces, so grid must be in ascending start order;
        // saved segments passed by one piece cannot reach a later one.
        var j = 0
        for (p in grid) {
            var done = 0L
            var q = p.start
            while (q <= p.end) {
                // Advance past segments that end before this sub-range begins
                // — they can't overlap any remaining part of [q, p.end]. Several
                // pieces may fall inside one segment, so this is a while, not an if.
                while (j < ordered.size && ordered[j].end < q) j++
                if (j >= ordered.size) break
                val s = ordered[j]
                // Bytes in a gap before the next saved segment count as unwritten; skip to where
                // the segment begins.
                if (s.start > q) q = s.start
                if (q > p.end) break
                // q >= s.start here.
                val segLen = (s.end - s.start + 1).coerceAtLeast(0)
                val nextQ = minOf(p.end + 1, s.end + 1)
                // Clamping done to [0, segLen] keeps an over- or negative count from crediting
                // bytes outside the segment.
                val savedPrefixEnd = s.start + s.done.coerceIn(0, segLen)
                // Example: segment [0, 4 MiB - 1] with done = 100 and piece [0, 1 MiB - 1] give
                // nextQ = 1 MiB and savedPrefixEnd = 100, so 100 bytes are credited.
                val overlapEnd = minOf(nextQ, savedPrefixEnd)
                if (overlapEnd > q) done += overlapEnd - q
                q = nextQ
            }
            out.add(p.copy(done = done))
        }
        return out
    }

    /** One contiguous byte range assigned to a segment. */
    data class Chunk(val index: Int, val start: Long, val end: Long) {
        /**
         * end is inclusive, hence the +1.
         */
        val length: Long get() = end - start + 1
    }
}
