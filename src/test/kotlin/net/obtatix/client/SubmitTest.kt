package net.obtatix.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.QuotaState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubmitTest : AppTest() {
    private fun signedInWithFreePackage(name: String) {
        signIn(name)
        runBlocking { app.api.claimPackage(1) }
        launch()
        waitFor("package") { vm.profile.quota == QuotaState.Ok }
    }

    private fun submit(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("高速下载").performClick()
    }

    @Test fun singleFileShareDownloadsInTheDownloadsTab() {
        signedInWithFreePackage("erin")
        submit("链接: https://pan.baidu.com/s/bdsingle 提取码: ab12")
        waitFor("download done", 30_000) { vm.downloads.singleOrNull()?.state == DownloadState.Completed }
        assertTrue(shown("全部暂停"))
        val got = File(app.getExternalFilesDir(null), "setup-guide.txt")
        assertArrayEquals(File("stubs/shares/bdsingle/setup-guide.txt").readBytes(), got.readBytes())
    }
}
