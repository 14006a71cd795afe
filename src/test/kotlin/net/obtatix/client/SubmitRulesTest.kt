/*
 * Pins two rules of a submit without any screen: which link and code AppViewModel.onPaste extracts
 * from pasted share text, and how TransferProgress turns its input into an estimated percent and a
 * step message.
 */
package net.obtatix.client

import androidx.test.core.app.ApplicationProvider
import net.obtatix.client.data.TransferProgress
import net.obtatix.client.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class SubmitRulesTest {
    @Test fun pasteFindsTheShareLinkAndItsFourCharacterCode() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        // One view model serves all four pastes. So the last case also shows that a paste with no
        // match clears the link and code left by the Quark paste before it.
        fun parse(text: String) = vm.onPaste(text).let { vm.parsedLink to vm.parsedPwd }
        assertEquals("https://pan.baidu.com/s/1aB_c-D" to "ab12", parse("链接：https://pan.baidu.com/s/1aB_c-D 提取码：ab12 复制这段"))
        assertEquals("https://pan.baidu.com/share/init?surl=XyZ" to "Q9w8", parse("https://pan.baidu.com/share/init?surl=XyZ 密码: Q9w8"))
        assertEquals("https://pan.quark.cn/s/abc123" to "zz99", parse("https://pan.quark.cn/s/abc123?pwd=zz99"))
        assertEquals("" to "", parse("https://example.com/s/abc 提取码 12"))
    }

    @Test fun estimatedProgressRisesLinearlyThenCreepsBelow95() {
        assertEquals(10f, TransferProgress.percent(-5.0))
        // Both values lie on one line that starts at 10: 10 + 60 × 0.625 = 47.5 and 10 + 120 ×
        // 0.625 = 85. Past 120 the value only creeps upward, to about 91.32 at 240.
        assertEquals(47.5f, TransferProgress.percent(60.0), 0.01f)
        assertEquals(85f, TransferProgress.percent(120.0), 0.01f)
        assertEquals(91.32f, TransferProgress.percent(240.0), 0.01f)
        assertTrue(TransferProgress.percent(1e6) <= 95f)
        // The five percents map to step indexes 0, 1, 3, 3 and 4. So 95 still shares its message
        // with 66, and only 100 reaches index 4.
        assertEquals(listOf(0, 1, 3, 3, 4), listOf(10f, 22f, 66f, 95f, 100f).map { TransferProgress.steps.indexOf(TransferProgress.message(it)) })
    }
}
