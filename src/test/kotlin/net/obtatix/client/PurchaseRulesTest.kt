/*
 * Drives the purchase functions buy and launchWeChatPay directly against the shared StubServer,
 * using a plain DialogState in place of the dialog UI. A token issued by the server is saved
 * first, so the AppViewModel starts signed in. buy runs inside coroutineScopeOf, so everything it
 * launches has finished before the asserts read the dialog state and the view model's toast.
 */
package net.obtatix.client

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.ui.AppViewModel
import net.obtatix.client.ui.DialogState
import net.obtatix.client.ui.PayStage
import net.obtatix.client.ui.buy
import net.obtatix.client.ui.launchWeChatPay
import net.obtatix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * StubRunner keeps StubServer outside the Robolectric sandbox, so tokens issued here are known to
 * the server the app calls.
 */
@RunWith(StubRunner::class)
class PurchaseRulesTest {
    private val app: ObtaTixApp = ApplicationProvider.getApplicationContext()

    /**
     * The positional arguments must follow DialogState's constructor order; the stage starts at
     * PayStage.List.
     */
    private fun state() = DialogState(mutableStateOf(PayStage.List), mutableStateOf(false), mutableStateOf(""),
        mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(null), mutableStateOf(""),
        mutableIntStateOf(0), mutableStateOf(false), mutableStateOf(false), mutableStateOf(""),
        mutableLongStateOf(0L), mutableStateOf(null), mutableIntStateOf(-1))

    @Test fun h5OrderOpensItsLinkUntilItIsTooOldThenGoesBackToTheList() = runBlocking {
        app.tokens.save(StubServer.shared.issueToken("h5user"))
        val vm = AppViewModel(app)
        val st = state()
        val monthly = app.api.packages().first { it.name == "月卡" }
        coroutineScopeOf { buy(it, vm, st, monthly, "h5") }
        assertTrue(st.h5Mode && st.stage == PayStage.Paying && st.pollSeconds in 1..300)
        val opened = mutableListOf<String>()
        st.launchWeChatPay(vm) { opened += it }
        assertEquals(listOf(st.h5Url), opened)
        // Moving orderedAt back by 291 000 makes the order too old. No link opens, a toast asks
        // for a new order and the stage returns to the list.
        st.orderedAt -= 291_000
        st.launchWeChatPay(vm) { opened += it }
        assertEquals(1, opened.size)
        assertEquals("支付链接已过期，请重新下单", vm.toast)
        assertEquals(PayStage.List, st.stage)
    }

    @Test fun freePackagesAreClaimedNotOrdered() = runBlocking {
        app.tokens.save(StubServer.shared.issueToken("freeuser"))
        val vm = AppViewModel(app)
        val st = state()
        // A free offer is claimed rather than ordered, so no trade number is set and the server's
        // profile gains downloads.
        coroutineScopeOf { buy(it, vm, st, PackageOffer(id = 1, isFree = true)) }
        assertEquals("", st.outTradeNo)
        assertEquals("领取成功，权益已到账", vm.toast)
        assertTrue(app.api.profile().netdisk.downloadNumber > 0)
    }

    /** Runs what the dialog launches in its scope to the end. */
    private suspend fun coroutineScopeOf(block: (kotlinx.coroutines.CoroutineScope) -> Unit) =
        kotlinx.coroutines.coroutineScope { block(this) }
}
