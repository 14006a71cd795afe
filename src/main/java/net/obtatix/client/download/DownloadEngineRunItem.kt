/*
 * Downloads one item in parallel: a checkpoint saver and laneCount lane coroutines share one
 * coroutineScope, so the call returns only after every lane ends. Lanes share the board, the pause
 * flag for id and the speed-meter refs, which go to pullPiece. Each lane owns its writer.
 */
package net.obtatix.client.download

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import net.obtatix.client.data.DownloadItem

/**
 * Runs one item's `laneCount` lanes, each leasing pieces from [board] until it is drained or
 * the item is paused; a saver writes a checkpoint sidecar every 2 s in parallel.
 */
internal suspend fun DownloadEngine.runItemLanes(
    laneCount: Int,
    item: DownloadItem,
    total: Long,
    probe: DownloadEngine.Probe,
    destKey: String,
    id: Int,
    board: PieceBoard,
    dest: DownloadEngine.Dest,
    worker: ChunkWorker,
    refresher: LinkRefresher,
    meterLock: Any,
    windowBytes: Ref.LongRef,
    windowAt: Ref.LongRef,
    speedEma: Ref.DoubleRef,
) = coroutineScope {
    val saver = launch {
        while (true) {
            delay(2000L)
            // runCatching keeps a failed save from ending the loop or cancelling the lanes.
            runCatching { store.save(sidecarOf(item, total, probe, destKey, id, board)) }
        }
    }
    try {
        (0 until laneCount)
            .map {
                launch {
                    // Checked before each lease, so a pause or cancellation stops the lane after
                    // its current piece.
                    val alive = { pauseFlags[id] != true && isActive }
                    val w = dest.openWriter(app)
                    try {
                        while (alive()) {
                            val idx = board.leaseNext()
                            // A negative index means no piece is left to lease.
                            if (idx < 0) break
                            pullPiece(board, worker, id, refresher, meterLock, total, windowBytes, windowAt, speedEma, laneCount, idx, w, alive)
                        }
                    } finally {
                        // Closes the writer even when pullPiece throws or the lane is cancelled.
                        w.close()
                    }
                }
            }.joinAll()
    } finally {
        // The saver never ends on its own, so without this cancel coroutineScope would never
        // return.
        saver.cancel()
    }
}
