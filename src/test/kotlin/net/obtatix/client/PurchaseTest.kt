/*
 * Runs the purchase dialog end to end through the Compose UI, with AppTest supplying the launched
 * app, the stub server and the wait helpers. Each test opens the dialog from the home banner and
 * picks package cards. It then lets an unpaid order expire, marks an order paid on the server, or
 * claims the free package. Order lifetime and payment are changed only on the server, so the tests
 * wait for the UI to catch up. Gallery receives the QR code image that the app saves to the photo
 * library.
 */
package net.obtatix.client

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import java.nio.file.Files
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.QuotaState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PurchaseTest : AppTest() {
    /** Stand-in for the device's media store: keeps what is saved to the gallery as files. */
    class Gallery : ContentProvider() {
        /**
         * Each Gallery instance writes saved images into its own temporary folder.
         */
        val dir: File = Files.createTempDirectory("gallery").toFile()
        /**
         * Display names in insert order; the list size also serves as the row id.
         */
        val names = mutableListOf<String>()
        override fun onCreate() = true
        /**
         * The first insert returns the uri with id 1 and the second with id 2, so each saved image
         * gets its own file.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
            return ContentUris.withAppendedId(uri, names.size.toLong())
        }
        /**
         * The file is named by the id that insert appended, so opening it for writing creates it
         * inside dir.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Reports one row changed, so any update the app makes after writing counts as done.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "image/png"
    }

    /**
     * Taps the banner action, then waits for the package list text "最长有效期" to show that the list
     * has loaded.
     */
    private fun openFromBanner(user: String, action: String) {
        waitForText(action)
        compose.onNodeWithText(action).performClick()
        waitForText("最长有效期")
    }

    /**
     * Tapping a second card shows its free claim button and hides the first card's pay button, so
     * only one card is open at a time. "稍后再说" then closes the dialog.
     */
    @Test fun bannerWithoutPackageOpensTheListAndCardsExpandOneAtATime() {
        signIn("kim")
        launch()
        waitForText("套餐未购买或已到期")
        openFromBanner("kim", "去购买套餐")
        assertTrue(shown("月卡") && shown("100 次 · 30 天") && shown("19.90") && shown("不限次数 · 365 天"))
        compose.onNodeWithText("月卡").performClick()
        assertTrue(shown("立即支付"))
        compose.onNodeWithText("新人体验").performClick()
        assertTrue(shown("免费领取") && !shown("立即支付"))
        compose.onNodeWithText("稍后再说").performClick()
        assertTrue(compose.onAllNodesWithText("购买套餐").fetchSemanticsNodes().isEmpty())
    }

    @Test fun unpaidOrderWaitsAndExpiresAndPaidOrderCompletes() {
        // A three second lifetime lets the QR code expire within the 15 s wait below. finally
        // restores 900 because later tests share the server.
        stub.orderTtlSeconds = 3
        try {
            signIn("lee")
            launch()
            openFromBanner("lee", "去购买套餐")
            compose.onNodeWithText("月卡").performClick()
            compose.onNodeWithText("立即支付").performClick()
            waitForText("分享给微信好友")
            assertTrue(shown("EXPIRES IN") && shown("￥19.90"))
            compose.onNodeWithText("分享给微信好友").performClick()
            // The share may arrive wrapped in a chooser, so the inner EXTRA_INTENT is read when
            // present.
            assertEquals(Intent.ACTION_SEND, shadowOf(app).nextStartedActivity.let { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }.action)
            // The provider is registered under the media store authority before saving, so the
            // save goes to this Gallery.
            val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
            compose.onNodeWithText("保存到相册").performClick()
            waitForText("已保存到相册")
            assertEquals("pay-qr-${stub.latestOrder}.png", gallery.names.single())
            // The written bytes start with the PNG signature, so image data was actually written
            // to the file.
            assertTrue(gallery.dir.listFiles()!!.single().readBytes().take(4) == listOf(0x89.toByte(), 0x50, 0x4E, 0x47))
            waitForText("二维码已过期，请重新下单", 15_000)
            compose.onNodeWithText("重新获取").performClick()
            waitForText("最长有效期")
            // The lifetime goes back up before the second order, so that order is still payable
            // when markPaid runs.
            stub.orderTtlSeconds = 900
            compose.onNodeWithText("月卡").performClick()
            compose.onNodeWithText("立即支付").performClick()
            waitForText("分享给微信好友")
            // The payment is marked only on the server, so the dialog must close through the app
            // finding the payment itself.
            stub.markPaid(stub.latestOrder)
            waitFor("dialog closed") { compose.onAllNodesWithText("购买套餐").fetchSemanticsNodes().isEmpty() }
            assertEquals("支付成功，权益已到账", ShadowToast.getTextOfLatestToast())
            waitFor("quota ok") { vm.profile.quota == QuotaState.Ok && !shown("去购买套餐") }
        } finally { stub.orderTtlSeconds = 900 }
    }

    @Test fun freePackageIsClaimedOnceAndUsedUpDownloadsAskToBuyMore() {
        signIn("mia")
        launch()
        openFromBanner("mia", "去购买套餐")
        compose.onNodeWithText("新人体验").performClick()
        compose.onNodeWithText("免费领取").performClick()
        waitFor("claimed") { vm.profile.quota == QuotaState.Ok && compose.onAllNodesWithText("购买套餐").fetchSemanticsNodes().isEmpty() }
        assertEquals("领取成功，权益已到账", ShadowToast.getTextOfLatestToast())
        // Three direct task submissions use up the downloads the free package gave. onForeground
        // then reloads the profile, so the banner offers to buy more.
        runBlocking { repeat(3) { app.api.submitTask("https://pan.baidu.com/s/bdsingle") } }
        vm.onForeground()
        openFromBanner("mia", "去购买次数")
        compose.onNodeWithText("新人体验").performClick()
        compose.onNodeWithText("免费领取").performClick()
        // A second free claim is refused by the server with a once-per-account message.
        waitForText("每个账号只能领取一次免费套餐")
    }
}
