/*
 * Walks through the sign-in paths with the launched app and the stub server. It covers QR sign-in
 * when WeChat is missing, a QR code that expires, and a WeChat code that arrives while nobody
 * waits. It also covers token refresh and clearing at boot, and signing out. The server's
 * markScanned plays the user's phone, and isLive reports which tokens the server still accepts.
 * Sign-in polls and loads in the background, so each test waits for the UI to follow.
 */
package net.obtatix.client

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import net.obtatix.client.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {
    @Test fun qrSignInFallsBackFromWeChatAndConfirmsOnScan() {
        launch()
        compose.onNodeWithText("登录").performClick()
        // Robolectric has no WeChat installed, so the dialog falls back to a QR code and a toast
        // says why.
        waitFor("QR code") { stub.latestQr.isNotEmpty() && shown("expires in".uppercase()) }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未安装微信"))
        compose.onNodeWithContentDescription("二维码").assertExists()
        // Scanning as alice on the server completes the app's poll and signs in with that
        // nickname.
        stub.markScanned(stub.latestQr, "alice")
        waitFor("dialog closed") { !shown("登录迅盘") }
        assertTrue(shown("alice"))
        assertTrue(stub.isLive(app.tokens.get()))
    }

    @Test fun expiredQrOffersRescanWithANewCode() {
        // A one second lifetime lets the code expire during the wait. finally restores 300 for
        // later tests.
        stub.qrTtlSeconds = 1
        try {
            launch()
            compose.onNodeWithText("登录").performClick()
            waitForText("重新扫码", 15_000)
            val old = stub.latestQr
            stub.qrTtlSeconds = 300
            compose.onNodeWithText("重新扫码").performClick()
            waitFor("a new code") { stub.latestQr != old && shown("EXPIRES IN") }
        } finally { stub.qrTtlSeconds = 300 }
    }

    @Test fun wechatCodeArrivingWithNobodyWaitingIsRedeemedOnNextForeground() {
        val scenario = launch()
        // The wechat call supplies the value that WeChat echoes back as the state.
        val we = kotlinx.coroutines.runBlocking { app.api.wechat() }
        // WeChat answers WXEntryActivity; no sign-in waits, so the code is stashed.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // The state matches the server's request, but no sign-in is waiting, so WechatAuth stashes
        // the code.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; state = we.code; code = "wxuser1" })
        assertTrue(entry.isFinishing)
        // Dropping to CREATED and back to RESUMED counts as a return to the foreground, where the
        // stashed code is redeemed.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("user1")
        assertTrue(vm.signedIn)
        assertTrue(stub.isLive(app.tokens.get()))
    }

    @Test fun bootRefreshesATokenWithUnderSevenDaysAndLoadsTheProfile() {
        // A token with three days left is under the seven day limit, so boot replaces it and the
        // server stops accepting the old one.
        val old = signIn("bob", 3L * 86400)
        launch()
        waitForText("bob")
        val now = app.tokens.get()
        assertNotEquals(old, now)
        assertFalse(stub.isLive(old))
        assertTrue(stub.isLive(now))
        waitFor("avatar") { vm.avatarPng != null }
    }

    @Test fun bootClearsATokenTheServerRefuses() {
        // The server refuses this token at boot, so it is cleared and the signed-out prompt shows.
        app.tokens.save("not-a-token")
        launch()
        waitFor("token cleared") { !app.tokens.hasToken() }
        waitForText("登录后可看剩余次数")
        assertFalse(vm.signedIn)
    }

    @Test fun signOutClearsTokenProfileAndDownloads() {
        val token = signIn("carol")
        launch()
        waitForText("carol")
        compose.onNodeWithText("carol").performClick()
        compose.onNodeWithText("退出登录").performClick()
        waitForText("登录后可看剩余次数")
        assertEquals("", app.tokens.get())
        // Signing out also ends the token on the server, not only on the device.
        assertFalse(stub.isLive(token))
        assertEquals("", vm.profile.userinfo.nickname)
        assertTrue(vm.downloads.isEmpty())
    }
}
