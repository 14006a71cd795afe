/*
 * Runs a background download queue. Items are added to a StateFlow list, and schedule() starts
 * queued items up to the concurrency limit under the Wi-Fi and cellular policy. Each started job
 * runs runItem, which probes the link, resumes from a saved checkpoint, splits the file into
 * pieces on a PieceBoard and drives ChunkWorker lanes into a positional writer. Progress flows
 * back into the list through mutate and mutateThrottled, which serialize on itemsLock. Checkpoints
 * go to ProgressStore so restore() can bring partial downloads back as Paused. Expired links are
 * renewed through each item's LinkRefresher, and network callbacks pause or reschedule work when
 * the transport changes.
 */
package net.obtatix.client.download

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.StatFs
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.DownloadData
import net.obtatix.client.data.DownloadItem
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.FileEntry
import net.obtatix.client.data.SafStore
import net.obtatix.client.data.Settings
import net.obtatix.client.data.SettingsStore
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/** 后台下载引擎：队列、并发、分块、进度持久化、限速、网络策略与链接过期换新。 */
class DownloadEngine(
    internal val app: Application,
    internal val api: ApiClient,
    private val settingsStore: SettingsStore,
    private val saf: SafStore,
) {
    /**
     * SupervisorJob keeps one item's failing job from cancelling the scope or the other items'
     * jobs; IO dispatcher because every job does blocking network and file I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Checkpoints live under filesDir/downloads, so they survive restarts and are read back by
     * restore().
     */
    internal val store = ProgressStore(File(app.filesDir, "downloads"))
    /**
     * The rate is read from settings on each call and converted from KB/s to bytes/s, e.g. 512
     * becomes 524288, so a settings change takes effect without rebuilding the bucket.
     */
    internal val limiter = TokenBucket({ settingsStore.load().speedLimitKbps * 1024L })

    /**
     * At most one job per item id; a job removes only its own entry in start's finally, so a newer
     * job for the same id is not dropped.
     */
    private val jobs = ConcurrentHashMap<Int, Job>()
    /**
     * Holds each item's current link and its way to obtain a new one; runItem and pullPiece read
     * the link through it.
     */
    private val urls = ConcurrentHashMap<Int, LinkRefresher>()
    /**
     * Relative destination path per item, used by openDestination and written into checkpoints.
     */
    private val relPaths = ConcurrentHashMap<Int, String>()
    /**
     * True means the item should stop; start's catch reads it to tell a pause apart from a
     * failure.
     */
    internal val pauseFlags = ConcurrentHashMap<Int, Boolean>()

    /**
     * Serializes id allocation and item creation between enqueue and restore.
     */
    private val lock = Mutex()
    /**
     * Guards every read-modify-write of _items so concurrent updates from lanes, jobs and UI calls
     * do not overwrite each other.
     */
    private val itemsLock = Any()
    /**
     * Last publish time per item for mutateThrottled; read and written under itemsLock there.
     */
    private val lastPublishAt = mutableMapOf<Int, Long>()
    /**
     * Next item id, starting at 1 and only incremented while holding lock.
     */
    private var seq = 1

    // 单共享 OkHttpClient（建一次、复用连接与线程池）。
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        // 连接与读取 15 秒超时，写入不设超时。
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 32 })
        .build()

    /**
     * Always replaced with a new list rather than mutated, so each emission is a distinct
     * immutable snapshot.
     */
    internal val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> = _items.asStateFlow()

    /**
     * Raised by schedule when a queued item would start on cellular without an answer;
     * confirmCellular and denyCellular lower it.
     */
    internal val _cellularPrompt = MutableStateFlow(false)
    val cellularPrompt: StateFlow<Boolean> = _cellularPrompt.asStateFlow()

    /**
     * The user's cellular answer; both flags are reset whenever a non-cellular network is
     * reported.
     */
    private var cellularAllowed = false
    private var skipUntilWifi = false
    /**
     * Ids that reached the cellular prompt; cleared by either answer.
     */
    private val waitingCellular = ArrayList<Int>()

    /**
     * Raised when no SAF directory is chosen or it can no longer be opened; the UI clears it with
     * clearNeedDirectory.
     */
    private val _needDirectory = MutableStateFlow(false)
    val needDirectory: StateFlow<Boolean> = _needDirectory.asStateFlow()

    /**
     * True while the device is on cellular and the wifiOnly setting is on.
     */
    private val _waitingForWifi = MutableStateFlow(false)
    val waitingForWifi: StateFlow<Boolean> = _waitingForWifi.asStateFlow()

    init {
        // Restore runs asynchronously, so restored items can appear in items after the constructor
        // returns.
        scope.launch { restore() }

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Tracks the system default network, so callbacks reflect whichever network new
        // connections will use.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scope.launch { scheduleOnAvailable() }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // A network with both cellular and Wi-Fi transports counts as not cellular.
                val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                val s = settingsStore.load()
                _waitingForWifi.value = cellular && s.wifiOnly
                // Pauses when wifiOnly is on, or when the user has neither allowed nor declined
                // cellular; after a decline, running jobs keep going and schedule simply starts
                // nothing new.
                if (cellular && (s.wifiOnly || (!cellularAllowed && !skipUntilWifi))) {
                    scope.launch { pauseOnCapabilitiesChanged(s.wifiOnly) }
                } else if (!cellular) {
                    // Leaving cellular forgets the user's answer, so the next switch to cellular
                    // asks again.
                    cellularAllowed = false
                    skipUntilWifi = false
                    scope.launch { scheduleOnCapabilitiesChanged() }
                }
            }
        })
    }

    /**
     * Turns each saved checkpoint into a Paused item with a fresh id, e.g. total 1000 with chunk
     * progress 300 and 0 becomes an item showing received 300; nothing starts until resume.
     */
    private suspend fun restore() {
        // An unreadable checkpoint store is treated as having no checkpoints.
        val list = runCatching { store.listAll() }.getOrElse { emptyList() }
        if (list.isEmpty()) return
        lock.withLock {
            val restored = list.mapNotNull { sc ->
                val done = sc.chunks.sumOf { it.done }
                // Checkpoints with no progress, or already at or past the total, are not restored.
                if (done <= 0L || done >= sc.total) return@mapNotNull null
                val id = seq++
                val rel = sc.relPath.ifBlank { sc.fileName }
                relPaths[id] = rel
                urls[id] = LinkRefresher(DownloadData()) { restoreDownload(sc) }
                pauseFlags[id] = true
                val board = PieceBoard(sc.chunks)
                val lanes = board.lanes(settingsStore.load().chunkCount, sc.total)
                DownloadItem(id, sc.taskId, sc.fileId, sc.fileName, sc.total,
                    DownloadState.Paused, lanes, received = done)
            }
            // Appended rather than assigned so items enqueued while restoring are kept.
            if (restored.isNotEmpty()) synchronized(itemsLock) { _items.value = _items.value + restored }
        }
    }

    /**
     * Allocates the id under lock, adds the item as Queued with a sanitized name and normalized
     * relative path, then starts the foreground service and tries to schedule it.
     */
    fun enqueue(taskId: Int, file: FileEntry, link: DownloadData) {
        scope.launch {
            lock.withLock {
                val id = seq++
                val item = DownloadItem(id, taskId, file.fileId, sanitize(file.name), file.size, DownloadState.Queued)
                relPaths[id] = relativePath(file.path, file.name)
                urls[id] = LinkRefresher(link) { downloadFromApi(taskId, file) }
                synchronized(itemsLock) { _items.value = _items.value + item }
            }
            startService()
            schedule()
        }
    }

    /**
     * The flag is set before cancelling so the job's catch marks the item Paused instead of
     * Failed; keepQueued leaves it Queued so a later schedule picks it up again.
     */
    fun pause(id: Int, keepQueued: Boolean = false) {
        pauseFlags[id] = true
        jobs[id]?.cancel()
        mutate(id) {
            it.copy(
                state = if (keepQueued) DownloadState.Queued else DownloadState.Paused,
                speed = 0.0,
            )
        }
        // Scheduling afterwards lets another queued item take the freed slot.
        scope.launch { schedule() }
    }

    fun resume(id: Int) {
        pauseFlags[id] = false
        mutate(id) {
            // Only Paused and Failed items move back to Queued; Running, Queued and Completed
            // items are left as they are.
            if (it.state == DownloadState.Paused || it.state == DownloadState.Failed)
                it.copy(state = DownloadState.Queued, error = "")
            else it
        }
        scope.launch { schedule() }
    }

    fun retry(id: Int) = resume(id)

    /**
     * Stops the job first, then drops the checkpoint and every per-id entry; once the item is gone
     * from the list, runItem's finally no longer saves a checkpoint for it.
     */
    fun remove(id: Int) {
        pauseFlags[id] = true
        jobs[id]?.cancel()
        val it = _items.value.find { it.id == id }
        if (it != null) store.delete(it.taskId, it.fileId)
        jobs.remove(id); urls.remove(id); relPaths.remove(id); lastPublishAt.remove(id)
        synchronized(itemsLock) { _items.value = _items.value.filter { it.id != id } }
        scope.launch { schedule() }
    }

    fun pauseAll() {
        // Filters a snapshot of the list, so items started during the loop are not paused.
        _items.value.filter {
            it.state == DownloadState.Running || it.state == DownloadState.Refreshing
        }.forEach { pause(it.id) }
    }

    fun resumeAll() {
        _items.value.filter {
            it.state == DownloadState.Paused || it.state == DownloadState.Queued
        }.forEach { resume(it.id) }
    }

    fun clearCompleted() {
        _items.value.filter { it.state == DownloadState.Completed }.forEach { remove(it.id) }
    }

    /**
     * Completed and Failed items are ignored; retry handles Failed.
     */
    fun togglePause(id: Int) {
        val it = _items.value.find { it.id == id } ?: return
        when (it.state) {
            DownloadState.Running, DownloadState.Refreshing -> pause(id)
            DownloadState.Paused, DownloadState.Queued -> resume(id)
            else -> Unit
        }
    }

    fun confirmCellular() {
        // Cellular stays allowed until a non-cellular network is reported.
        cellularAllowed = true; skipUntilWifi = false
        _cellularPrompt.value = false
        waitingCellular.clear()
        scope.launch { schedule() }
    }

    fun denyCellular() {
        // skipUntilWifi makes schedule start nothing on cellular; no schedule call is made here.
        cellularAllowed = false; skipUntilWifi = true
        _cellularPrompt.value = false
        waitingCellular.clear()
    }

    fun onSettingsChanged() {
        val s = settingsStore.load()
        // Turning wifiOnly off clears the waiting flag at once; rescheduling picks up a changed
        // maxConcurrent.
        if (!s.wifiOnly) _waitingForWifi.value = false
        scope.launch { schedule() }
    }

    fun clearNeedDirectory() { _needDirectory.value = false }

    /** 文件夹分享里选中的文件逐个入队；直链留空，由各自的刷新器在开始下载时获取。 */
    fun addAll(files: List<FileEntry>, taskId: Int) {
        files.forEach { enqueue(taskId, it, DownloadData()) }
    }

    /**
     * A single plain GET with no range, rate limit or checkpoint that overwrites dest; progress is
     * a fraction reported only when the length is known, e.g. 2 MiB read of 8 MiB gives 0.25.
     */
    suspend fun downloadToFile(url: String, dest: File, onProgress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            dest.parentFile?.mkdirs()
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val total = resp.body.contentLength()
                dest.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    val input = resp.body.byteStream()
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        // The stream returns -1 at end of body, which ends the loop.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        read += n
                        if (total > 0) onProgress((read.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        }
    }

    // One scheduler at a time: concurrent calls would each see the same Queued item and start it twice.
    @Synchronized
    internal fun schedule() {
        val s = settingsStore.load()
        val cur = _items.value
        val active = cur.count { it.state == DownloadState.Running || it.state == DownloadState.Refreshing }
        // Nothing starts when the running and refreshing count already meets maxConcurrent.
        if (active >= s.maxConcurrent) return
        val next = cur.find { it.state == DownloadState.Queued } ?: return

        // The network policy is only checked when a queued item exists.
        if (isCellular()) {
            if (s.wifiOnly) { _waitingForWifi.value = true; return }
            if (skipUntilWifi) return
            if (!cellularAllowed) { waitingCellular.add(next.id); _cellularPrompt.value = true; return }
        }
        _waitingForWifi.value = false
        start(next.id)
        // At most two items start per call, e.g. maxConcurrent 3 with 1 active starts two; further
        // slots are filled by the schedule call in each job's finally.
        if (active + 1 < s.maxConcurrent) {
            // start sets Running only later, inside the job, so next still reads as Queued here
            // and must be excluded by id.
            _items.value.find { it.id != next.id && it.state == DownloadState.Queued }?.let { start(it.id) }
        }
    }

    private fun start(id: Int) {
        // A second start for an item with a live job is ignored.
        if (jobs[id]?.isActive == true) return
        pauseFlags[id] = false
        // Started only once it is in jobs, so a run can tell whether a newer run of the same item replaced it.
        jobs[id] = scope.launch(start = CoroutineStart.LAZY) {
            try {
                runItem(id)
            } catch (e: SecurityException) {
                // Losing access to the chosen directory forgets it and asks the UI for a new one.
                saf.clear(); _needDirectory.value = true
                fail(id, "")
            } catch (e: Exception) {
                // pause(id, keepQueued = true) has already put it back in the queue: leave it there. A job
                // cancelled by pause stays paused even when resume has cleared the flag before it ended, and
                // a run that a newer run replaced leaves the item to it.
                if (jobs[id] !== coroutineContext[Job]) Unit
                else if (pauseFlags[id] == true || e is CancellationException) mutate(id) { it.copy(state = if (it.state == DownloadState.Queued) it.state else DownloadState.Paused, speed = 0.0) }
                else fail(id, e.message ?: "")
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this job.
                jobs.remove(id, coroutineContext[Job])
                // Each finished job tries to fill its slot from the queue.
                schedule()
            }
        }
        jobs[id]?.start()
    }

    private suspend fun runItem(id: Int) {
        val item = _items.value.find { it.id == id } ?: return
        val refresher = urls[id] ?: return
        val s = settingsStore.load()

        // The destination is resolved before any network call, so a missing directory fails the
        // item early.
        val dest = openDestination(item.name, relPaths[id] ?: item.name)
        val destKey = when (dest) {
            is Dest.Private -> dest.file.absolutePath
            is Dest.Saf -> dest.tree.toString()
        }

        // Items added without a link, such as folder entries from addAll, fetch one before
        // probing.
        if (refresher.url.isBlank()) {
            mutate(id) { it.copy(state = DownloadState.Refreshing) }
            refresher.onExpired()
            mutate(id) { it.copy(state = DownloadState.Running) }
        }

        // One renewal is attempted when the probe reports an expired link; a second expiry
        // propagates and fails the item.
        val probe = try { probe(refresher.link) } catch (e: LinkExpiredException) {
            mutate(id) { it.copy(state = DownloadState.Refreshing) }
            refresher.onExpired()
            probe(refresher.link)
        }

        // Falls back to the size from the item when the server does not report a total.
        val total = if (probe.total > 0) probe.total else item.size

        // 保存前空间检查：按声明总大小，不足则失败不截断。
        if (total > 0) {
            val avail = availableBytes()
            // A result of -1 from a failed StatFs or 0 skips the check; e.g. total 500 MB with 200
            // MB free throws reporting 300 MB missing.
            if (avail in 1 until total) throw IOException("存储空间不足，还差 ${total - avail}")
        }

        val existingLen = dest.length(app)
        // destKey is saved in the checkpoint alongside total, tying the checkpoint to the
        // destination it was written for.
        var side = store.load(item.taskId, item.fileId, total.takeIf { it > 0 }, destKey)
        val sideDone = side?.chunks?.sumOf { it.done } ?: 0L
        // Progress recorded for a file that is now empty or unreadable (length 0 or -1) is
        // discarded so the download starts over.
        if (sideDone != 0L && existingLen <= 0L) side = null

        // With an unknown size the single piece runs to Long.MAX_VALUE, i.e. to the end of the
        // stream.
        val fileEnd = if (total > 0) total else Long.MAX_VALUE
        // Ranged servers with a known total get a piece grid filled from saved chunks; otherwise
        // one piece from byte 0 carries the summed saved progress.
        val chunks = if (probe.ranged && total > 0) {
            ChunkSplitter.mapToPieces(side?.chunks ?: emptyList(), ChunkSplitter.pieceGrid(total))
        } else {
            listOf(ProgressStore.ChunkProgress(0, fileEnd - 1, side?.chunks?.sumOf { it.done } ?: 0L))
        }
        val board = PieceBoard(chunks)

        // A checkpoint that already covers every piece completes the item without any transfer.
        if (board.allDone()) {
            mutate(id) { it.copy(size = total, state = DownloadState.Completed, received = total, speed = 0.0) }
            store.delete(item.taskId, item.fileId); return
        }

        // Cellular uses at most 2 lanes, and lanes never exceed the number of pieces, e.g.
        // chunkCount 8 on cellular gives 2, and a one-piece board gives 1.
        val initialLanes = if (isCellular()) minOf(2, s.chunkCount) else s.chunkCount
        val numLanes = initialLanes.coerceIn(1, board.size)
        mutate(id) {
            it.copy(size = if (total > 0) total else it.size, state = DownloadState.Running,
                lanes = board.lanes(numLanes, total), received = board.received)
        }

        // Speed-meter state shared by all lanes of this item; onBytes updates it under meterLock.
        val meterLock = Any()
        val windowBytes = Ref.LongRef()
        val windowAt = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val speedEma = Ref.DoubleRef()
        // The callback returns true for a lane slower than a quarter of the per-lane average, and
        // only when no speed limit is set, e.g. EMA 4 MB/s over 4 lanes averages 1 MB/s, so 100 KB
        // in 500 ms (200 KB/s) counts as slow.
        val worker = ChunkWorker(http, { refresher.link }, total, limiter) { bytes, elapsed ->
            s.speedLimitKbps <= 0 && run {
                val avg = synchronized(meterLock) { speedEma.element } / numLanes
                avg > 0 && (bytes * 1000.0 / elapsed.coerceAtLeast(1)) < avg / 4.0
            }
        }

        // 各通道从棋盘租片（含工作窃取），并每 2 秒落一次断点；通道结束时（含暂停、出错）再落一次。
        try {
            runItemLanes(numLanes, item, total, probe, destKey, id, board, dest, worker, refresher,
                meterLock, windowBytes, windowAt, speedEma)
        } finally {
            // A removed item keeps no checkpoint.
            if (_items.value.any { it.id == id }) try { store.save(sidecarOf(item, total, probe, destKey, id, board)) } catch (_: Throwable) {}
        }

        // With an unknown total, the completed size is whatever the board received.
        val summary = if (total > 0) total else board.received
        val finalLen = dest.length(app)
        // The length check runs only when both the file length and the total are known.
        if (finalLen > 0 && total > 0 && finalLen != total)
            throw IOException("文件长度不符")
        // A file that fails its checksum is not done: forget its checkpoint so a retry downloads it again.
        try { verifyMd5(dest, probe.md5) } catch (e: IOException) { store.delete(item.taskId, item.fileId); throw e }

        // Success removes the checkpoint and shows every lane full.
        store.delete(item.taskId, item.fileId)
        mutate(id) {
            it.copy(size = summary, state = DownloadState.Completed,
                lanes = List(numLanes) { 1f }, received = summary, speed = 0.0, etaSeconds = 0.0)
        }
    }

    /**
     * Builds the checkpoint with format version 1 and the board's current piece progress.
     */
    internal fun sidecarOf(item: DownloadItem, total: Long,
                          probe: Probe, destKey: String, id: Int, board: PieceBoard): ProgressStore.Sidecar =
        ProgressStore.Sidecar(1, item.taskId, item.fileId, total, probe.etag,
            destKey, item.name, relPaths[id] ?: item.name, board.snapshot())

    /**
     * Records n bytes written on a piece, refreshes the shared speed estimate and publishes
     * progress, returning what the board consumed to the caller.
     */
    private fun onBytes(board: PieceBoard, meterLock: Any, total: Long,
                        id: Int, windowBytes: Ref.LongRef, windowAt: Ref.LongRef, speedEma: Ref.DoubleRef,
                        numLanes: Int,
                        index: Int, n: Long): Long {
        val consumed = board.advance(index, n)
        val received = board.received
        val now = System.currentTimeMillis()
        val speed = synchronized(meterLock) {
            windowBytes.element += n
            val dt = now - windowAt.element
            // Samples at least 500 ms apart: the window rate is blended half-and-half into the
            // average, e.g. 614400 bytes in 600 ms gives 1024000 B/s, and a previous 800000
            // becomes 912000.
            if (dt >= 500) {
                val inst = windowBytes.element * 1000.0 / dt
                // The first sample seeds the average directly.
                speedEma.element = if (speedEma.element <= 0.0) inst else inst * 0.5 + speedEma.element * 0.5
                windowBytes.element = 0; windowAt.element = now
            }
            speedEma.element
        }
        val remaining = (total - received).coerceAtLeast(0)
        // ETA is remaining bytes over the averaged speed; an unknown total makes remaining 0, so
        // the ETA shows 0.
        val eta = if (speed > 1) remaining / speed else 0.0
        // Progress is published at most every 100 ms per item; completion goes through mutate and
        // is never dropped.
        mutateThrottled(id) {
            it.copy(received = received, speed = speed, etaSeconds = eta,
                lanes = board.lanes(numLanes, total))
        }
        return consumed
    }

    /**
     * Downloads one piece from its current resume offset to its end, retrying with a renewed link
     * when the server reports expiry.
     */
    internal suspend fun pullPiece(
        board: PieceBoard, worker: ChunkWorker, id: Int,
        refresher: LinkRefresher, meterLock: Any,
        total: Long,
        windowBytes: Ref.LongRef, windowAt: Ref.LongRef, speedEma: Ref.DoubleRef,
        numLanes: Int,
        index: Int, raf: PositionalWriter, alive: () -> Boolean,
    ) {
        while (true) {
            if (!alive()) return
            val p = board.pieceAt(index)
            // Reads the board afresh each pass, so a retry resumes after bytes already written.
            val pStart = p.start + p.done
            // A piece already past its end is just marked complete.
            if (pStart > p.end) { board.complete(index); return }
            try {
                worker.pull(pStart, p.end, raf,
                    { n -> onBytes(board, meterLock, total, id, windowBytes, windowAt, speedEma, numLanes, index, n) },
                    alive)
                val after = board.pieceAt(index)
                // Returns even when the piece is unfinished, e.g. when alive() turned false
                // mid-transfer.
                if (after.start + after.done > after.end) board.complete(index)
                return
            } catch (e: LinkExpiredException) {
                mutate(id) { it.copy(state = DownloadState.Refreshing, speed = 0.0) }
                try {
                    refresher.onExpired()
                    mutate(id) { it.copy(state = DownloadState.Running) }
                } catch (x: Exception) {
                    // A failed renewal only aborts once the refresher reports it exhausted;
                    // otherwise the loop retries with whatever link it holds.
                    refresher.markFail()
                    if (refresher.exhausted())
                        throw IOException("下载地址已失效，请重新提交任务")
                }
                // 用新地址继续；循环会重新读取 p.start/p.done
            }
        }
    }

    private fun fail(id: Int, msg: String) {
        mutate(id) { it.copy(state = DownloadState.Failed, speed = 0.0, error = msg) }
    }

    /**
     * Does nothing when the id is no longer in the list.
     */
    private fun mutate(id: Int, f: (DownloadItem) -> DownloadItem) {
        synchronized(itemsLock) {
            _items.value = _items.value.map { if (it.id == id) f(it) else it }
        }
    }

    private fun mutateThrottled(id: Int, f: (DownloadItem) -> DownloadItem) {
        val now = System.currentTimeMillis()
        synchronized(itemsLock) {
            val prev = lastPublishAt[id] ?: 0L
            // Updates within 100 ms of the previous publish for this id are dropped.
            if (now - prev < 100) return
            lastPublishAt[id] = now
            _items.value = _items.value.map { if (it.id == id) f(it) else it }
        }
    }

    fun activeIds(): List<Int> = _items.value.filter {
        it.state == DownloadState.Running || it.state == DownloadState.Refreshing
    }.map { it.id }

    private fun startService() {
        val i = Intent(app, DownloadService::class.java)
        // API 26 and later require startForegroundService to start a service from the background.
        if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(i) else app.startService(i)
    }

    private fun isCellular(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as not cellular, so schedule goes ahead.
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        return c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun availableBytes(): Long {
        // Measures the app's external files directory, or internal storage when it is absent, even
        // when the target is a SAF directory.
        val dir = app.getExternalFilesDir(null)?.absolutePath ?: app.filesDir.absolutePath
        return try { StatFs(dir).availableBytes } catch (e: Exception) { -1 }
    }

    /** 将相对路径解析为下载目标：应用私有目录中的文件或所选 SAF 目录中的文档。 */
    private fun openDestination(name: String, relativePath: String): Dest {
        val s = settingsStore.load()
        val rel = relativePath.ifBlank { name }
        if (s.useAppPrivateDir) {
            // Private downloads go under the external app files directory, falling back to
            // internal files.
            val root = app.getExternalFilesDir(null) ?: app.filesDir
            val f = File(root, rel)
            f.parentFile?.mkdirs()
            return Dest.Private(f)
        }
        val tree = saf.getTreeUri() ?: run {
            _needDirectory.value = true
            throw IOException("请先在设置中选择下载目录")
        }
        var dir: DocumentFile = DocumentFile.fromTreeUri(app, tree)
            ?: throw SecurityException("无法打开所选目录")
        // Segments are sanitized again and blank ones dropped; the last one is the file name.
        val parts = rel.split('/').map { sanitize(it) }.filter { it.isNotBlank() }
        if (parts.isEmpty()) throw IOException("")
        parts.dropLast(1).forEach { seg ->
            dir = dir.findFile(seg)?.takeIf { it.isDirectory } ?: dir.createDirectory(seg)
                ?: throw IOException("无法创建目录 $seg")
        }
        val fileName = parts.last()
        // An existing document with the same name is reused, so resumed downloads write into the
        // partial file.
        val existing = dir.findFile(fileName)
        val file = existing
            ?: dir.createFile("application/octet-stream", fileName)
            ?: throw IOException("无法在所选目录创建文件")
        return Dest.Saf(tree, file.uri)
    }

    sealed class Dest {
        data class Private(val file: File) : Dest()
        data class Saf(val tree: Uri, val doc: Uri) : Dest()

        fun openWriter(app: Application): PositionalWriter = when (this) {
            is Private -> {
                file.parentFile?.mkdirs()
                // Closing the writer closes the channel and then the RandomAccessFile through
                // extraClose.
                val raf = RandomAccessFile(file, "rw")
                ChannelWriter(raf.channel) { raf.close() }
            }
            is Saf -> {
                val pfd = app.contentResolver.openFileDescriptor(doc, "rw")
                    ?: throw SecurityException("无法打开文件")
                SafWriter(pfd)
            }
        }

        fun length(app: Application): Long = when (this) {
            is Private -> file.length()
            is Saf -> app.contentResolver.openFileDescriptor(doc, "r")?.use { it.statSize } ?: -1
        }
    }

    /** 基于 [FileChannel] 的 [PositionalWriter]，自动处理短写入。 */
    internal class ChannelWriter(
        private val ch: FileChannel,
        private val extraClose: () -> Unit = {},
    ) : PositionalWriter {
        override fun writeAt(position: Long, buf: ByteArray, off: Int, len: Int) {
            writeFully(ch, position, buf, off, len)
        }
        // Channel close failures are swallowed so extraClose still runs.
        override fun close() { runCatching { ch.close() }; extraClose() }
    }

    /** Saf 文件写入器，使用 PFD 的文件描述符。 */
    private class SafWriter(private val pfd: ParcelFileDescriptor) : PositionalWriter {
        /**
         * Positional FileChannel writes leave the channel's own position unchanged, so lanes can
         * share one writer.
         */
        private val ch: FileChannel = FileOutputStream(pfd.fileDescriptor).channel
        override fun writeAt(position: Long, buf: ByteArray, off: Int, len: Int) {
            writeFully(ch, position, buf, off, len)
        }
        /**
         * Both closes are attempted even if the first fails.
         */
        override fun close() { runCatching { ch.close() }; runCatching { pfd.close() } }
    }

    companion object {
        /** 完整写出字节，循环处理短写入。 */
        private fun writeFully(ch: FileChannel, offset: Long, buf: ByteArray, off: Int, len: Int) {
            var written = 0
            while (written < len) {
                // Retries from where a short write stopped, e.g. len 65536 with 40000 written
                // continues with 25536 bytes at offset + 40000.
                val w = ch.write(ByteBuffer.wrap(buf, off + written, len - written),
                    offset + written)
                // A write of zero bytes is treated as failure rather than looping forever.
                if (w <= 0) throw IOException("short write")
                written += w
            }
        }

        private fun sanitize(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").ifBlank { "download" }

        /** 规范化相对路径：逐段清洗，去掉空段、. 与 .. 段；为空时退回文件名。 */
        private fun relativePath(path: String, name: String): String {
            // Backslashes become slashes and leading slashes are dropped, e.g. "\docs\..\a.txt"
            // yields "docs/a.txt".
            val raw = path.trim().replace('\\', '/').trimStart('/')
            val parts = raw.split('/')
                .filter { it.isNotBlank() && it != "." && it != ".." }
                .map { sanitize(it) }
            return if (parts.isEmpty()) sanitize(name) else parts.joinToString("/")
        }
    }

    /**
     * total is -1 when the server does not say; ranged is true only for a 206 reply.
     */
    internal data class Probe(val total: Long, val ranged: Boolean, val etag: String, val md5: String)

    internal suspend fun probe(link: DownloadData): Probe = withContext(Dispatchers.IO) {
        val headers = Headers.Builder().apply {
            // Range and Host from the link headers are left out so the probe's own Range applies.
            link.headers.forEach { (k, v) ->
                val kl = k.lowercase(); if (kl != "range" && kl != "host") add(k, v)
            }
        }.build()
        // 请求前两个字节：206 时由 Content-Range 取总大小，200 表示服务器不支持分段。
        val resp = http.newCall(Request.Builder().url(link.url).headers(headers)
            .header("Range", "bytes=0-1").get().build()).execute()
        resp.use { r ->
            when (r.code) {
                // These codes are read as an expired link and trigger renewal in runItem or
                // pullPiece.
                410, 401, 403 -> throw LinkExpiredException("link expired ${r.code}")
                206 -> {
                    val cr = r.header("Content-Range") ?: ""
                    val m = Regex("""/(\d+)$""").find(cr)
                    val total = m?.groupValues?.get(1)?.toLongOrNull() ?: -1L
                    val md5 = r.header("Content-MD5") ?: r.header("Content-Md5") ?: ""
                    Probe(total, true, r.header("ETag") ?: "", md5)
                }
                // 200：服务器忽略 Range，按顺序下载。
                200 -> {
                    // A missing or zero length is recorded as unknown (-1).
                    val total = r.body.contentLength().takeIf { it > 0 } ?: -1L
                    Probe(total, false, r.header("ETag") ?: "", r.header("Content-MD5") ?: "")
                }
                else -> throw IOException("HTTP ${r.code}")
            }
        }
    }

    /** 校验私有目录中文件的 MD5；SAF 目标不校验。 */
    private fun verifyMd5(dest: Dest, expected: String) {
        if (expected.isBlank()) return
        // Only private files are hashed; any other destination returns without checking.
        val src = (dest as? Dest.Private)?.file ?: return
        val actual = src.inputStream().use { inp ->
            val digest = MessageDigest.getInstance("MD5")
            val buf = ByteArray(65536)
            while (true) {
                val n = inp.read(buf); if (n <= 0) break; digest.update(buf, 0, n)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        // Colons are stripped and case folded, e.g. "AB:CD:…" in 16 pairs becomes 32 hex digits;
        // any other length, such as a 24-character base64 value, skips the comparison.
        val exp = expected.lowercase().replace(":", "")
        if (exp.length == 32 && actual != exp) throw IOException("文件校验失败")
    }
}
