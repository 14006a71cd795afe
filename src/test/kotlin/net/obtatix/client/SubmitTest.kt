/*
 * Drives MainActivity through its Compose semantics tree to check submitting end to end: paste and
 * clipboard detection, the sign-in gate, estimated progress and cancel, the server's error codes,
 * a single-file download and the folder picker. Each test first does any sign-in or server setup
 * it needs, then launches the activity. After that it waits on view-model state or on text
 * appearing, not on fixed delays. Each test signs in under its own user name, because the server
 * keeps users, with their packages and download counts, by name. A test that turns a server knob
 * puts it back in a finally block.
 */
package net.obtatix.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.Lifecycle
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.DownloadState
import net.obtatix.client.data.QuotaState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubmitTest : AppTest() {
    /**
     * Claims package 1 through the API before the activity starts, so the first profile load
     * already sees the package. The wait for QuotaState.Ok keeps a submit from running before the
     * profile reports a usable quota.
     */
    private fun signedInWithFreePackage(name: String) {
        signIn(name)
        runBlocking { app.api.claimPackage(1) }
        launch()
        waitFor("package") { vm.profile.quota == QuotaState.Ok }
    }

    /**
     * onNode demands exactly one match, so this helper works only while a single text field is on
     * screen. performTextInput appends, which is why tests that submit again clear the field
     * first.
     */
    private fun submit(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("高速下载").performClick()
    }

    /**
     * Returns the top edge of a node in root coordinates; the picker test compares these values to
     * read the order of rows on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun clipboardPasteShowsLinkAndPasswordChips() {
        launch()
        putOnClipboard("分享: https://pan.quark.cn/s/qkfolder 密码：x9Yz")
        compose.onNodeWithText("从剪贴板粘贴").performClick()
        compose.onNodeWithText("https://pan.quark.cn/s/qkfolder").assertExists()
        compose.onNodeWithText("x9Yz").assertExists()
    }

    /**
     * Load copies the whole clipboard text into pasteText and takes the code from ?pwd=. Passing
     * through CREATED and back to RESUMED makes the app look at the clipboard again and offer the
     * new Quark link. Closing that offer must leave the earlier text in place.
     */
    @Test fun clipboardLinkIsOfferedOnResume() {
        putOnClipboard("https://pan.baidu.com/s/bdsingle?pwd=ab12")
        val scenario = launch()
        waitForText("페이지 링크 감지")
        compose.onNodeWithText("불러오기").performClick()
        assertEquals("https://pan.baidu.com/s/bdsingle?pwd=ab12", vm.pasteText)
        assertEquals("ab12", vm.parsedPwd)
        putOnClipboard("https://pan.quark.cn/s/other")
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("페이지 링크 감지")
        compose.onNodeWithText("닫기").performClick()
        assertFalse(shown("페이지 링크 감지"))
        assertEquals("https://pan.baidu.com/s/bdsingle?pwd=ab12", vm.pasteText)
    }

    @Test fun submittingSignedOutOpensLogin() {
        launch()
        submit("https://pan.baidu.com/s/bdsingle")
        waitForText("登录迅盘")
    }

    /**
     * A 60-second step keeps the server's status at 0 for the whole test, because the task's age
     * stays below taskStepMs. Only the app's own estimate moves, so the first step message stays
     * up until cancel.
     */
    @Test fun progressIsFollowedUntilCancelled() {
        stub.taskStepMs = 60_000
        try {
            signedInWithFreePackage("frank")
            submit("https://pan.baidu.com/s/bdsingle")
            // The estimate never starts below 10 (a negative input gives 10 in SubmitRulesTest),
            // so this waits only for the first progress update to land.
            waitFor("estimated progress") { vm.transfer.percent >= 10f }
            assertTrue(shown("正在验证链接有效性…"))
            // running is read straight after the click, with no wait. So cancelling has to clear
            // it, and remove the step message, at once.
            compose.onNodeWithText("取消").performClick()
            assertFalse(vm.transfer.running)
            assertFalse(shown("正在验证链接有效性…"))
        } finally { stub.taskStepMs = 1000 }
    }

    /**
     * The server checks in this order: an unknown share fails with 1001 before a download is
     * taken. The emptied share then costs one download, and the two direct submits take two more.
     * A 1003 only on the fourth accepted submit means package 1 holds exactly three downloads.
     */
    @Test fun businessErrorsAndFailedTasksShowWhereTheAppSays() {
        signedInWithFreePackage("gina")
        // 1001: the server knows no such share.
        submit("https://pan.baidu.com/s/nosuchshare")
        waitForText("分享不存在或已失效")
        // status -1: the share's files are gone by the transfer step.
        stub.addShare("emptied", Files.createTempDirectory("emptied").toFile())
        compose.onNode(hasSetTextAction()).performTextClearance()
        submit("https://pan.baidu.com/s/emptied")
        waitForText("分享里的文件已被删除")
        // 1003: the downloads were used up elsewhere, so the banner offers buying more.
        runBlocking { repeat(2) { app.api.submitTask("https://pan.baidu.com/s/bdsingle") } }
        compose.onNode(hasSetTextAction()).performTextClearance()
        submit("https://pan.baidu.com/s/bdsingle")
        waitForText("去购买次数")
        // A 1003 appears in the banner rather than as a transfer error, and it also disables the
        // submit button.
        assertEquals("", vm.transfer.error)
        compose.onNodeWithText("高速下载").assertIsNotEnabled()
    }

    @Test fun singleFileShareDownloadsInTheDownloadsTab() {
        signedInWithFreePackage("erin")
        compose.onNode(hasSetTextAction()).performTextInput("链接: https://pan.baidu.com/s/bdsingle 提取码: ab12")
        // A double tap: the second submit comes before the first one is answered.
        vm.submit(); vm.submit()
        // The app is left while the finished transfer's file is being fetched, and comes back.
        waitFor("transfer done") { vm.transfer.percent == 100f }
        backToForeground()
        // singleOrNull stays null if the double tap had queued two downloads, so this wait also
        // checks that only one download was made.
        waitFor("download done", 30_000) { vm.downloads.singleOrNull()?.state == DownloadState.Completed }
        // Three downloads minus the one taken by a single task leaves 2. Two tasks from the double
        // tap would have left 1.
        assertEquals(2, stub.user("erin").downloads)
        assertTrue(shown("全部暂停"))
        // The file lands in the root of the app's external files directory under its name in the
        // share. Its bytes must equal the share's copy.
        val got = File(app.getExternalFilesDir(null), "setup-guide.txt")
        assertArrayEquals(File("stubs/shares/bdsingle/setup-guide.txt").readBytes(), got.readBytes())
    }

    @Test fun folderSharePickerSearchesSortsSelectsAndQueues() {
        signedInWithFreePackage("hana")
        submit("https://pan.quark.cn/s/qkfolder")
        waitForText("选择要下载的文件")
        // onNode finding a single text field here means the picker's search box is the only one in
        // the tree while the picker is open. Typing into it hides rows that do not match.
        compose.onNode(hasSetTextAction()).performTextInput("manual")
        assertFalse(shown("readme.md"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        // With no filter the rows run manual, notes 2026, readme. The first tap on the size header
        // reverses that order, and the second tap restores it.
        assertTrue(top("manual.txt") < top("notes 2026.txt") && top("notes 2026.txt") < top("readme.md"))
        compose.onNodeWithText("大小").performClick()
        assertTrue(top("readme.md") < top("notes 2026.txt") && top("notes 2026.txt") < top("manual.txt"))
        compose.onNodeWithText("大小").performClick()
        assertTrue(top("manual.txt") < top("notes 2026.txt") && top("notes 2026.txt") < top("readme.md"))
        // Toggling the last toggleable node leaves all three files selected.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        waitForText("已选 3 个")
        compose.onNodeWithText("添加到下载").performClick()
        waitFor("three downloads", 30_000) { vm.downloads.size == 3 && vm.downloads.all { it.state == DownloadState.Completed } }
        val root = app.getExternalFilesDir(null)
        // manual.txt sits under docs in the share and keeps that folder under the download root.
        // notes 2026.txt, with its space, lands at the top level.
        assertArrayEquals(File("stubs/shares/qkfolder/docs/manual.txt").readBytes(), File(root, "docs/manual.txt").readBytes())
        assertTrue(File(root, "notes 2026.txt").isFile)
    }

    @Test fun pickerCancelClosesIt() {
        signedInWithFreePackage("ivan")
        submit("https://pan.quark.cn/s/qkfolder")
        waitForText("选择要下载的文件")
        compose.onAllNodesWithText("取消").onLast().performClick()
        assertFalse(shown("选择要下载的文件"))
        // Closing the picker must queue nothing.
        assertTrue(vm.downloads.isEmpty())
    }
}
