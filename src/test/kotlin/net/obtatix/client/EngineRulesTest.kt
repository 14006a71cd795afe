package net.obtatix.client

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.DownloadData
import net.obtatix.client.download.ChunkSplitter
import net.obtatix.client.download.ChunkWorker
import net.obtatix.client.download.LinkExpiredException
import net.obtatix.client.download.LinkRefresher
import net.obtatix.client.download.PieceBoard
import net.obtatix.client.download.PositionalWriter
import net.obtatix.client.download.ProgressStore
import net.obtatix.client.download.ProgressStore.ChunkProgress
import net.obtatix.client.download.TokenBucket
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The download engine's own rules, on the JVM alone. */
class EngineRulesTest {
    private val mib = 1024L * 1024

    @Test fun pieceGridTilesTheFileInClampedPieces() {
        val grid = ChunkSplitter.pieceGrid(100 * mib)
        assertEquals(25, grid.size)
        assertTrue(grid.zipWithNext().all { (a, b) -> b.start == a.end + 1 } && grid.last().end == 100 * mib - 1)
        assertEquals(listOf(ChunkProgress(0, 9, 0)), ChunkSplitter.pieceGrid(10))
        assertEquals(32 * mib, ChunkSplitter.pieceGrid(64 * 1024 * mib).first().let { it.end - it.start + 1 })
    }

    @Test fun savedProgressMapsOntoANewGridByItsWrittenPrefixOnly() {
        val grid = (0 until 4).map { ChunkProgress(it * mib, (it + 1) * mib - 1, 0) }
        val saved = listOf(ChunkProgress(0, 2 * mib - 1, 100), ChunkProgress(2 * mib, 4 * mib - 1, mib + 5))
        assertEquals(listOf(100L, 0L, mib, 5L), ChunkSplitter.mapToPieces(saved, grid).map { it.done })
    }

    @Test fun boardStealsTheBiggerHalfOfTheLargestRestAndClampsAdvances() {
        val board = PieceBoard(listOf(ChunkProgress(0, 10 * mib - 1, 0)))
        assertEquals(0, board.leaseNext())
        assertEquals(1, board.leaseNext())
        assertEquals(5 * mib - 1, board.pieceAt(0).end)
        assertEquals(ChunkProgress(5 * mib, 10 * mib - 1, 0), board.pieceAt(1))
        // The victim's lane learns its new end, and bytes past it are not counted.
        assertEquals(5 * mib - 1, board.advance(0, 6 * mib))
        assertEquals(5 * mib, board.received)
        // What is left is too small to split again.
        board.advance(1, 2 * mib)
        assertEquals(-1, board.leaseNext())
    }

    @Test fun progressStoreDropsStaleOrUnreadableSidecars() {
        val store = ProgressStore(Files.createTempDirectory("sidecars").toFile())
        val sc = ProgressStore.Sidecar(1, 7, "f1", 1000, "e", "/dest", "a.bin", "a.bin", listOf(ChunkProgress(0, 999, 10)))
        store.save(sc)
        assertEquals(sc, store.load(7, "f1", 1000, "/dest"))
        assertNull(store.load(7, "f1", 999, "/dest"))
        assertNull(store.load(7, "f1", 1000, "/elsewhere"))
        store.fileOf(8, "f2").writeText("{not json")
        store.save(sc.copy(taskId = 9, version = 2))
        assertEquals(listOf(sc), store.listAll())
    }

    @Test fun linkRefresherReusesAFreshLinkWithinItsInterval() = runBlocking {
        var calls = 0
        val r = LinkRefresher(DownloadData("old"), minIntervalMs = 300) { calls++; DownloadData("new$calls") }
        assertEquals("new1", r.onExpired())
        assertEquals("new1", r.onExpired())
        Thread.sleep(350)
        assertEquals("new2", r.onExpired())
        val failing = LinkRefresher(DownloadData("old")) { throw IOException("down") }
        repeat(3) { runCatching { failing.onExpired() }; failing.markFail() }
        assertTrue(failing.exhausted() && failing.url == "old")
    }

    /** A file server whose answers the test chooses per request. */
    private fun serve(answer: (range: String) -> Triple<Int, String?, ByteArray>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
            createContext("/") { ex ->
                val (code, contentRange, body) = answer(ex.requestHeaders.getFirst("Range").orEmpty())
                contentRange?.let { ex.responseHeaders.add("Content-Range", it) }
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }

    private class Sink(size: Int) : PositionalWriter {
        val bytes = ByteArray(size)
        override fun writeAt(position: Long, buf: ByteArray, off: Int, len: Int) { System.arraycopy(buf, off, bytes, position.toInt(), len) }
    }

    private fun worker(server: HttpServer, total: Long) =
        ChunkWorker(OkHttpClient(), { DownloadData("http://127.0.0.1:${server.address.port}/f") }, total, TokenBucket { 0 })

    @Test fun chunkWorkerWritesItsRangeAndTreatsExpiryAndForeignFilesAsExpiredLinks() = runBlocking {
        val data = ByteArray(1000) { it.toByte() }
        val ok = serve { range ->
            val (a, b) = Regex("""bytes=(\d+)-(\d+)""").find(range)!!.destructured.let { it.component1().toInt() to it.component2().toInt() }
            Triple(206, "bytes $a-$b/1000", data.copyOfRange(a, b + 1))
        }
        val sink = Sink(1000)
        worker(ok, 1000).pull(100, 899, sink, { 899 }, { true })
        assertArrayEquals(data.copyOfRange(100, 900), sink.bytes.copyOfRange(100, 900))
        assertTrue(runCatching { worker(ok, 2000).pull(0, 9, Sink(1000), { 9 }, { true }) }.exceptionOrNull() is LinkExpiredException)
        ok.stop(0)
        val gone = serve { Triple(403, null, ByteArray(0)) }
        assertTrue(runCatching { worker(gone, 1000).pull(0, 9, Sink(1000), { 9 }, { true }) }.exceptionOrNull() is LinkExpiredException)
        gone.stop(0)
        var asked = 0
        val ignoresRange = serve { asked++; Triple(200, null, data) }
        val e = runCatching { worker(ignoresRange, 1000).pull(10, 19, Sink(1000), { 19 }, { true }) }.exceptionOrNull()
        assertEquals("服务端忽略了 Range", e?.message)
        assertEquals(4, asked)
        ignoresRange.stop(0)
    }

    @Test fun chunkWorkerGoesOnWhereADroppedConnectionBrokeOff() = runBlocking {
        val data = ByteArray(1000) { it.toByte() }
        // Every connection breaks off after 200 bytes of what it promised.
        val flaky = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            runCatching { while (true) flaky.accept().use { s ->
                val head = s.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n") }
                val a = Regex("""bytes=(\d+)-""").find(head)!!.groupValues[1].toInt()
                s.getOutputStream().apply {
                    write("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes $a-999/1000\r\nContent-Length: ${1000 - a}\r\n\r\n".toByteArray())
                    write(data, a, 200); flush()
                }
            } }
        }
        val sink = Sink(1000)
        var reported = 0L
        ChunkWorker(OkHttpClient(), { DownloadData("http://127.0.0.1:${flaky.localPort}/f") }, 1000, TokenBucket { 0 })
            .pull(0, 999, sink, { reported += it; 999 }, { true })
        flaky.close()
        assertArrayEquals(data, sink.bytes)
        assertEquals(1000L, reported)
    }

    @Test fun tokenBucketHoldsTheRateAndIsFreeWhenUnlimited() = runBlocking {
        val limited = TokenBucket { 200_000 }
        var t0 = System.nanoTime()
        repeat(20) { limited.take(10_000) }
        val ratio = (System.nanoTime() - t0) / 1e9 / 1.0
        assertTrue("took ${ratio}s for 1 s of tokens", ratio in 0.7..1.5)
        t0 = System.nanoTime()
        repeat(20) { TokenBucket { 0 }.take(10_000) }
        assertTrue((System.nanoTime() - t0) / 1e9 < 0.1)
    }
}
