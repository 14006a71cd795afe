/*
 * Checks that MainActivity opens on the home tab and that tapping the download tab shows the empty
 * download list text.
 */
package net.obtatix.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.obtatix.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class StartTest {
    /**
     * Touches StubServer.shared so the server exists before the rule launches the activity.
     */
    init { StubServer.shared }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndSwitchesToDownloads() {
        compose.onNodeWithText("高速下载").assertExists()
        compose.onNodeWithText("下载").performClick()
        compose.onNodeWithText("还没有下载任务").assertExists()
    }
}
