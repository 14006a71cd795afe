/*
 * Tests the sign-in rules below the UI. It covers when the token store asks for a refresh, how
 * WechatAuth routes an answer from WeChat, and how the API client turns the server's replies into
 * data or exceptions. WechatAuth's private pending fields are set by reflection to mimic a waiting
 * sign-in, so deliver can be tested without opening WeChat. Tokens come from the shared
 * StubServer.
 */
package net.obtatix.client

import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.ApiException
import net.obtatix.client.data.UnauthorizedException
import net.obtatix.client.data.WechatAuth
import net.obtatix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class SignInRulesTest {
    private val app: ObtaTixApp = ApplicationProvider.getApplicationContext()
    private val stub = StubServer.shared

    @Test fun tokenNeedsRefreshOnlyInItsLastWeek() {
        // The second argument is a lifetime in seconds. 0 never asks, 1 to 604 799 (just under
        // seven days) asks, and 604 800 does not count as the last week.
        val answers = listOf(0, 1, 3600, 604799, 604800).map { app.tokens.save("t", it); app.tokens.needsRefresh() }
        assertEquals(listOf(false, true, true, true, false), answers)
        // The lifetime counts down from when it was saved.
        app.tokens.save("t", 604801)
        // After 2.1 s, a 604 801 s lifetime has at most 604 799 s left, which falls inside the
        // last week.
        Thread.sleep(2100)
        assertTrue(app.tokens.needsRefresh())
    }

    private fun resp(state: String, code: String?, err: Int = BaseResp.ErrCode.ERR_OK) =
        SendAuth.Resp().apply { errCode = err; this.state = state; this.code = code }

    /** Puts WechatAuth in the state authorize() leaves while WeChat is open (null: nobody waits). */
    private fun waiting(state: String?): CompletableDeferred<String>? {
        // A null state leaves pending null, so deliver finds nobody waiting.
        val d = state?.let { CompletableDeferred<String>() }
        WechatAuth::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(WechatAuth, d)
        WechatAuth::class.java.getDeclaredField("pendingState").apply { isAccessible = true }.set(WechatAuth, state.orEmpty())
        return d
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun wechatDeliverHandsMatchedCodesOverAndStashesOrDropsTheRest() {
        // Matched: the waiting sign-in gets the code and nothing is stashed.
        val d = waiting("s1")!!
        WechatAuth.deliver(app, resp("s1", "c1"))
        // getCompleted throws unless the deferred is already complete, so the hand-over happens
        // inside deliver itself.
        assertEquals("c1", d.getCompleted())
        assertNull(WechatAuth.takeStashed(app))
        // A matched cancel fails the waiting sign-in.
        val cancelled = waiting("s2")!!
        WechatAuth.deliver(app, resp("s2", null, BaseResp.ErrCode.ERR_USER_CANCEL))
        // The cancel completes the deferred with an exception that carries the message shown to
        // the user.
        assertEquals("已取消微信登录", cancelled.getCompletionExceptionOrNull()?.message)
        // Unmatched: a success is stashed and handed out once; a failure is dropped.
        waiting(null)
        WechatAuth.deliver(app, resp("s3", null, BaseResp.ErrCode.ERR_AUTH_DENIED))
        assertNull(WechatAuth.takeStashed(app))
        WechatAuth.deliver(app, resp("s4", "c4"))
        assertEquals("s4" to "c4", WechatAuth.takeStashed(app))
        // The second take returns null because reading the stash empties it.
        assertNull(WechatAuth.takeStashed(app))
    }

    @Test fun envelopeCodesUnpackToDataUnauthorizedOrBusinessErrors() = runBlocking {
        // The package list comes back as data and includes at least one free offer.
        assertTrue(app.api.packages().any { it.isFree })
        app.tokens.save("refused")
        // The server rejects "refused" as unauthorized, so the call throws UnauthorizedException
        // and the stored token is cleared.
        val e401 = runCatching { app.api.profile() }.exceptionOrNull()
        assertTrue(e401 is UnauthorizedException)
        assertFalse(app.tokens.hasToken())
        app.tokens.save(stub.issueToken("no-package"))
        // A user without a package gets business code 1002, raised as an ApiException that carries
        // the server's message.
        val biz = runCatching { app.api.submitTask("https://pan.baidu.com/s/bdsingle") }.exceptionOrNull()
        assertEquals(1002, (biz as ApiException).code)
        assertEquals("套餐未购买或已到期", biz.message)
    }
}
