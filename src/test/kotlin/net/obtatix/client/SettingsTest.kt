/*
 * Checks the download settings page through the Compose UI. Sliders and switches write to
 * settingsStore, and the folder picker hands a document tree to saf. The system rows open Android
 * settings pages and change their text once the permissions are granted. openSettings signs in,
 * taps the user's name to open the account page and then opens the download settings. Started
 * activities are read from the application's Robolectric shadow.
 */
package net.obtatix.client

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings as SystemSettings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class SettingsTest : AppTest() {
    /**
     * signIn comes before launch, so the app boots signed in and shows the user's name to tap.
     */
    private fun openSettings(user: String) {
        signIn(user)
        launch()
        waitForText(user)
        compose.onNodeWithText(user).performClick()
        compose.onNodeWithText("下载设置").performClick()
        waitForText("单文件分片数")
    }

    /**
     * Each call consumes the next started activity, so calls must follow the order in which the
     * app starts them.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test fun engineAndNetworkSettingsAreSavedAndBackReturnsToTheTabs() {
        openSettings("set1")
        // Sliders are found by their SetProgress action. The expected Settings shows the order is
        // chunk count, concurrency, then speed limit, where 5 becomes 5120 kbps and reads 5.0
        // MB/s.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        // Clicking the three switches yields useAppPrivateDir false, wifiOnly true and
        // autoCheckUpdate false in the saved settings.
        val toggles = compose.onAllNodes(isToggleable())
        toggles[0].performClick()
        toggles[1].performScrollTo().performClick()
        toggles[2].performScrollTo().performClick()
        waitForText("8 片")
        assertTrue(shown("1 个") && shown("限速 5.0 MB/s"))
        // The loaded copy forces both grant fields to false, so only the fields set on this page
        // are compared.
        assertEquals(
            Settings(chunkCount = 8, maxConcurrent = 1, speedLimitKbps = 5120, useAppPrivateDir = false, wifiOnly = true, autoCheckUpdate = false),
            app.settingsStore.load().copy(notificationsGranted = false, ignoreBatteryOptimization = false),
        )
        // The first clickable node is used as the back button, and the home text "高速下载" shows the
        // tabs are back.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        waitForText("高速下载")
    }

    @Test fun pickedFolderIsKeptAndReplacesTheAppPrivateDirectory() {
        openSettings("set2")
        compose.onNodeWithText("选择目录").performClick()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")
        // Answers the picker as if the user chose a folder, returning the tree URI as the result
        // data.
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(tree))
        // Keeping the tree also turns off the app-private directory and gives a non-blank
        // downloadDir that the page displays.
        waitFor("tree kept") { app.saf.getTreeUri() == tree && !vm.settings.useAppPrivateDir }
        assertTrue(vm.settings.downloadDir.isNotBlank() && shown(vm.settings.downloadDir))
    }

    @Test fun systemRowsFollowTheGrantsAndOpenTheirPages() {
        openSettings("set3")
        compose.onNodeWithText("去设置").performScrollTo().performClick()
        assertEquals(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextIntent().action)
        // Both grants are set on the shadows, then backToForeground makes the app read them again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        (shadowOf(app.getSystemService(android.os.PowerManager::class.java)) as ShadowPowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        backToForeground()
        waitForText("已授予，可以看到下载进度")
        compose.onAllNodesWithText("去系统设置关闭").onFirst().performScrollTo().performClick()
        val details = nextIntent()
        assertEquals(SystemSettings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:net.obtatix.client", details.dataString)
        // Both system rows now show "去系统设置关闭". The first one opens this package's app details
        // page.
        assertEquals(2, compose.onAllNodesWithText("去系统设置关闭").fetchSemanticsNodes().size)
    }

    @Test fun openWebsiteOpensTheSiteInTheBrowser() {
        signIn("web")
        launch()
        waitForText("web")
        compose.onNodeWithText("web").performClick()
        compose.onNodeWithText("打开网站").performClick()
        val open = nextIntent()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The browser intent carries ApiClient.siteUrl() as its data.
        assertEquals(ApiClient.siteUrl(), open.dataString)
    }
}
