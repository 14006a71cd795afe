/*
 * Exercises in-app updating against the server's version offer: the check at start, the later and
 * exit choices, the download, the signature check, the unknown-sources permission step and the
 * installer intent. Each test calls offer before launch, so the first check already sees 1.1.0
 * pointing at a 9 MiB random file. The @After method then sets the offer back. Signing
 * certificates are set through Robolectric's package manager shadow, both for the installed app
 * and for the path the update is saved to.
 */
package net.obtatix.client

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    /**
     * 9 × 1024 × 1024 = 9,437,184 bytes, and the app shows this as "9.0 MB", so it divides the
     * size by 1024 twice. The fixed seed 3 gives the same bytes on every run.
     */
    private val apk: File = File(Files.createTempDirectory("apk").toFile(), "app-1.1.0.apk").apply { writeBytes(Random(3).nextBytes(9 * 1024 * 1024)) }
    /**
     * This is the path the app saves the update to. signedBy registers archive info under exactly
     * this path.
     */
    private val downloaded get() = File(app.getExternalFilesDir(null), "update/ObtaTix-1.1.0.apk")

    /**
     * The temp path is absolute, so the server uses it as given rather than resolving it under its
     * own root.
     */
    private fun offer(enforce: Int = 0) = stub.setVersion("1.1.0", apk.path, enforce, "修复下载偶发中断")

    /** The installed app and the downloaded APK as the device's package manager reports them. */
    private fun signedBy(installed: String, archive: String) {
        // Builds a SigningInfo holding one certificate from the given hex text; equal strings mean
        // the same signer.
        fun signing(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        val pm = shadowOf(app.packageManager)
        // getInternalMutablePackageInfo changes the installed app's record in place. The app sees
        // the new signer, and in the first test the new versionName, on its next lookup.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(installed)
        pm.setPackageArchiveInfo(downloaded.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing(archive) })
    }

    /**
     * Runs after every test, so the next test starts without the 1.1.0 offer.
     */
    @After fun current() = stub.setVersion("1.0.0", "")

    @Test fun startCheckOffersTheNewVersionAndLaterCloses() {
        offer()
        signIn("upd")
        launch()
        waitForText("修复下载偶发中断")
        assertTrue(shown("1.1.0") && shown("9.0 MB"))
        compose.onNodeWithText("稍后提醒").performClick()
        assertFalse(shown("修复下载偶发中断"))
        // The server is told the installed version, which is now the one it offers.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1.0"
        compose.onNodeWithText("upd").performClick()
        compose.onNodeWithText("检查更新").performClick()
        // The server returns null data when the reported version equals the offered one, and the
        // app answers that with this toast.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test fun updateDownloadsInChunksVerifiesAndStartsTheInstaller() {
        offer()
        signedBy("cafe01", "cafe01")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitForText("开始更新")
        compose.onNodeWithText("开始更新").performClick()
        waitFor("installer") { vm.updateStage == "installing" }
        // The saved file must match the served APK byte for byte before the installer is opened.
        assertArrayEquals(apk.readBytes(), downloaded.readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is passed as a content URI from the app's FileProvider, with the package-archive
        // MIME type.
        assertEquals("net.obtatix.client.fileprovider", install.data!!.authority)
    }

    @Test fun apkSignedByAnotherCertificateIsDeleted() {
        offer()
        signedBy("cafe01", "beef02")
        launch()
        waitForText("开始更新")
        compose.onNodeWithText("开始更新").performClick()
        waitForText("安装包签名与当前应用不一致，已删除")
        // A signer mismatch removes the downloaded file as well as showing the message.
        assertFalse(downloaded.exists())
    }

    @Test fun withoutInstallPermissionItAsksThenResumesFromTheVerifiedFile() {
        offer()
        signedBy("cafe01", "cafe01")
        val scenario = launch()
        waitForText("开始更新")
        compose.onNodeWithText("开始更新").performClick()
        waitForText("请在系统设置中允许安装 APK")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // servedBytes counts the file bytes the server has sent. It is unchanged after resuming,
        // so nothing is fetched again and the already verified file is reused.
        val served = stub.servedBytes.get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("installer") { vm.updateStage == "installing" }
        assertEquals(served, stub.servedBytes.get())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun enforcedUpdateOffersOnlyExitInsteadOfLater() {
        offer(enforce = 1)
        val scenario = launch()
        waitForText("必须更新")
        assertFalse(shown("稍后提醒"))
        // dismissUpdate is called directly, yet the exit button is still there to click
        // afterwards, so dismissing must not hide an enforced offer.
        vm.dismissUpdate()
        compose.onNodeWithText("退出应用").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
