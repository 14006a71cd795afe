package net.obtatix.client

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.DownloadItem
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.FileEntry
import net.obtatix.client.data.Settings
import net.obtatix.client.download.DownloadEngine
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadTest : AppTest() {
    private val mib = 1024 * 1024
    private lateinit var shareDir: File

    /** A share of random files on the stand-in, submitted as a task that is ready to download. */
    private fun readyTask(user: String, settings: Settings, vararg files: Pair<String, Int>): Int {
        shareDir = Files.createTempDirectory("share").toFile()
        files.forEachIndexed { i, (name, size) -> File(shareDir, name).writeBytes(Random(i).nextBytes(size)) }
        stub.addShare(shareDir.name, shareDir)
        app.settingsStore.save(settings)
        signIn(user)
        val task = runBlocking { app.api.claimPackage(1); app.api.submitTask("https://pan.baidu.com/s/${shareDir.name}").taskId }
        launch()
        waitFor("task done") { Thread.sleep(200); runBlocking { app.api.status(task).status } == 100 }
        compose.onNodeWithText("下载").performClick()
        return task
    }

    private fun files(task: Int): List<FileEntry> = runBlocking { app.api.files(task).files }

    private fun item(name: String): DownloadItem = vm.downloads.first { it.name == name }

    private fun saved(name: String) = File(app.getExternalFilesDir(null), name).readBytes()

    @After fun untouchStub() { stub.bytesPerSecond = 0; stub.linkTtlMs = 600_000 }

    @Test fun fileDownloadsInSeveralLanesShowingItsProgress() {
        val task = readyTask("lane", Settings(), "big.bin" to 12 * mib)
        stub.bytesPerSecond = 3L * mib
        app.engine.addAll(files(task), task)
        waitFor("running") { vm.downloads.firstOrNull()?.let { it.state == DownloadState.Running && it.speed > 0 } == true }
        assertEquals(3, item("big.bin").lanes.size)
        assertTrue(shown("3 分片") && shown("下载中") && shown("/s"))
        assertTrue(item("big.bin").etaText != "--:--")
        waitFor("done", 30_000) { item("big.bin").state == DownloadState.Completed }
        waitForText("已完成")
        assertArrayEquals(File(shareDir, "big.bin").readBytes(), saved("big.bin"))
    }

    @Test fun md5MismatchFailsTheItemAndRetryDownloadsItAgain() {
        val task = readyTask("md5", Settings(), "m.bin" to 300_000)
        val file = files(task).single()
        val link = runBlocking { app.api.download(task, file.fileId) }
        val good = File(shareDir, "m.bin").readBytes()
        File(shareDir, "m.bin").writeBytes(good.reversedArray())
        app.engine.enqueue(task, file, link)
        waitFor("failed") { vm.downloads.firstOrNull()?.state == DownloadState.Failed }
        waitForText("文件校验失败")
        File(shareDir, "m.bin").writeBytes(good)
        compose.onNodeWithText("重试").performClick()
        waitFor("done") { item("m.bin").state == DownloadState.Completed }
        assertArrayEquals(good, saved("m.bin"))
    }

    @Test fun controlsPauseResumeRemoveAndClearWithinTheConcurrencyLimit() {
        val task = readyTask("ctl", Settings(maxConcurrent = 1, chunkCount = 1), "a.bin" to 2 * mib, "b.bin" to 2 * mib, "c.bin" to mib)
        stub.bytesPerSecond = 256L * 1024
        app.engine.addAll(files(task), task)
        fun count(s: DownloadState) = vm.downloads.count { it.state == s }
        waitFor("one running") { count(DownloadState.Running) == 1 && count(DownloadState.Queued) == 2 }
        val first = vm.downloads.single { it.state == DownloadState.Running }
        vm.togglePause(first)
        waitFor("the next takes its place") {
            item(first.name).state == DownloadState.Paused && count(DownloadState.Running) == 1 && count(DownloadState.Queued) == 1
        }
        compose.onNodeWithText("全部暂停").performClick()
        waitFor("the last one starts") { count(DownloadState.Paused) == 2 && count(DownloadState.Running) == 1 }
        vm.remove(vm.downloads.single { it.state == DownloadState.Running })
        waitFor("removed") { vm.downloads.size == 2 }
        compose.onNodeWithText("全部继续").performClick()
        waitFor("one resumed") { count(DownloadState.Running) == 1 && count(DownloadState.Queued) == 1 }
        stub.bytesPerSecond = 0
        waitFor("both done", 30_000) { count(DownloadState.Completed) == 2 }
        vm.downloads.forEach { assertArrayEquals(File(shareDir, it.name).readBytes(), saved(it.name)) }
        compose.onNodeWithText("清除已完成").performClick()
        waitForText("还没有下载任务")
    }

    @Test fun expiredLinkIsRefreshedAndTheDownloadGoesOnWhereItWas() {
        val task = readyTask("expiry", Settings(chunkCount = 1), "e.bin" to 6 * mib)
        stub.bytesPerSecond = 4L * mib
        stub.linkTtlMs = 500
        val links = stub.linksMade.get()
        val served = stub.servedBytes.get()
        app.engine.addAll(files(task), task)
        waitFor("first link") { stub.linksMade.get() > links }
        stub.linkTtlMs = 600_000
        val seen = java.util.concurrent.ConcurrentHashMap.newKeySet<DownloadState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { app.engine.items.collect { l -> l.forEach { seen += it.state } } }
        waitFor("done", 30_000) { item("e.bin").state == DownloadState.Completed }
        watch.cancel()
        assertTrue(DownloadState.Refreshing in seen)
        assertEquals(links + 2, stub.linksMade.get())
        assertTrue(stub.servedBytes.get() - served < 6 * mib + 64)
        assertArrayEquals(File(shareDir, "e.bin").readBytes(), saved("e.bin"))
    }

    @Test fun checkpointedDownloadComesBackPausedAfterRestartAndResumes() {
        val task = readyTask("restore", Settings(chunkCount = 2), "r.bin" to 8 * mib)
        stub.bytesPerSecond = 512L * 1024
        app.engine.addAll(files(task), task)
        val sidecars = File(app.filesDir, "downloads")
        waitFor("a checkpoint", 30_000) {
            (vm.downloads.firstOrNull()?.received ?: 0) > 5 * mib / 2 && sidecars.listFiles()!!.any { it.readText().contains("\"done\":") }
        }
        val pausedAt = item("r.bin").received
        app.engine.pauseAll()
        Thread.sleep(300)
        // A new engine over the same storage is what the next start of the app builds.
        val restarted = DownloadEngine(app, app.api, app.settingsStore, app.saf)
        waitFor("restored") { restarted.items.value.singleOrNull()?.state == DownloadState.Paused }
        val back = restarted.items.value.single()
        assertTrue(back.received >= pausedAt && back.name == "r.bin")
        stub.bytesPerSecond = 0
        val served = stub.servedBytes.get()
        restarted.resume(back.id)
        waitFor("done", 30_000) { restarted.items.value.single().state == DownloadState.Completed }
        assertArrayEquals(File(shareDir, "r.bin").readBytes(), saved("r.bin"))
        assertTrue(stub.servedBytes.get() - served <= 8L * mib - back.received + 64)
    }

    @Test fun cellularWithWifiOnlyRequeuesAndWaitsForWifi() {
        val task = readyTask("wifi", Settings(wifiOnly = true, chunkCount = 1), "w.bin" to 2 * mib)
        stub.bytesPerSecond = 256L * 1024
        app.engine.addAll(files(task), task)
        waitFor("running") { vm.downloads.firstOrNull()?.state == DownloadState.Running }
        useNetwork(wifi = false)
        waitFor("requeued") { item("w.bin").state == DownloadState.Queued && vm.waitingForWifi }
        waitForText("当前是蜂窝网络")
        stub.bytesPerSecond = 0
        useNetwork(wifi = true)
        waitFor("done", 30_000) { item("w.bin").state == DownloadState.Completed }
    }

    @Test fun cellularPromptWaitsOrDownloadsOnCellular() {
        val task = readyTask("cell", Settings(chunkCount = 1), "x.bin" to 2 * mib)
        stub.bytesPerSecond = 256L * 1024
        app.engine.addAll(files(task), task)
        waitFor("running") { vm.downloads.firstOrNull()?.state == DownloadState.Running }
        useNetwork(wifi = false)
        waitForText("모바일 네트워크로 다운로드할까요?")
        compose.onNodeWithText("대기").performClick()
        waitFor("waiting") { item("x.bin").state == DownloadState.Queued }
        Thread.sleep(500)
        assertEquals(DownloadState.Queued, item("x.bin").state)
        useNetwork(wifi = true)
        waitFor("running on wifi") { item("x.bin").state == DownloadState.Running }
        useNetwork(wifi = false)
        waitForText("모바일 네트워크로 다운로드할까요?")
        stub.bytesPerSecond = 0
        compose.onNodeWithText("셀룰러로 다운로드").performClick()
        waitFor("done on cellular", 30_000) { item("x.bin").state == DownloadState.Completed }
    }

    @Test fun withNeitherAppPrivateDirNorAFolderTheAppAsksForOne() {
        val task = readyTask("nodir", Settings(useAppPrivateDir = false), "d.bin" to 1000)
        app.engine.addAll(files(task), task)
        waitForText("다운로드 폴더를 선택하세요")
        compose.onNodeWithText("폴더 고르기").performClick()
        waitForText("单文件分片数")
    }

    @Test fun pickedFolderGetsTheFilesInSubfoldersUnderTheirOwnNames() {
        val task = readyTask("saf", Settings(useAppPrivateDir = false), "a b (1).bin" to 70_000)
        stub.addShare("saf-nested", File(shareDir.parentFile, "nested").apply { File(this, "sub dir").mkdirs(); File(this, "sub dir/x:y.txt").writeText("nested") })
        val root = Files.createTempDirectory("tree").toFile()
        val tree = TreeProvider.install(root)
        app.saf.setTreeUri(tree)
        app.engine.addAll(files(task), task)
        waitFor("done") { vm.downloads.firstOrNull()?.state == DownloadState.Completed }
        assertArrayEquals(File(shareDir, "a b (1).bin").readBytes(), File(root, "a b (1).bin").readBytes())
        val nested = runBlocking { app.api.submitTask("https://pan.baidu.com/s/saf-nested").taskId }
        waitFor("task done") { Thread.sleep(200); runBlocking { app.api.status(nested).status } == 100 }
        app.engine.addAll(files(nested), nested)
        waitFor("nested done") { vm.downloads.size == 2 && vm.downloads.all { it.state == DownloadState.Completed } }
        assertEquals("nested", File(root, "sub dir/x_y.txt").readText())
    }

    @Test fun speedLimitHoldsTheRateNearIt() {
        val limitKbps = 512
        val task = readyTask("limit", Settings(speedLimitKbps = limitKbps), "s.bin" to 3 * mib / 2)
        val start = System.nanoTime()
        app.engine.addAll(files(task), task)
        waitFor("done", 30_000) { vm.downloads.firstOrNull()?.state == DownloadState.Completed }
        val rate = 1.5 * mib / ((System.nanoTime() - start) / 1e9)
        assertTrue("rate $rate", rate / (limitKbps * 1024) in 0.5..1.25)
    }
}
