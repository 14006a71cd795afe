/*
 * Checks that settingsStore clamps out-of-range values both when saving and when loading raw
 * preferences. It also checks that updater.check is throttled unless forced.
 */
package net.obtatix.client

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.obtatix.client.data.Settings
import net.obtatix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(StubRunner::class)
class StoreRulesTest {
    private val app: ObtaTixApp = ApplicationProvider.getApplicationContext()

    @Test fun settingsStoreClampsWhatItSavesAndLoads() {
        // Saving 20, 0 and -5 loads back as 8, 1 and 0.
        app.settingsStore.save(Settings(chunkCount = 20, maxConcurrent = 0, speedLimitKbps = -5))
        val s = app.settingsStore.load()
        assertEquals(Triple(8, 1, 0), Triple(s.chunkCount, s.maxConcurrent, s.speedLimitKbps))
        // Values written straight into the "settings" preferences are clamped on load too: 0
        // becomes 1 and 9 becomes 3.
        app.getSharedPreferences("settings", 0).edit().putInt("chunkCount", 0).putInt("maxConcurrent", 9).commit()
        assertEquals(1 to 3, app.settingsStore.load().let { it.chunkCount to it.maxConcurrent })
    }

    @Test fun updateCheckIsThrottledForSixHoursUnlessForced() = runBlocking {
        val stub = StubServer.shared
        try {
            // Both this check and the one just after the newer version is set return null. Only
            // force gets past the throttle and sees 1.2.0.
            assertNull(app.updater.check())
            stub.setVersion("1.2.0", "shares/bdsingle/setup-guide.txt")
            assertNull(app.updater.check())
            assertEquals("1.2.0", app.updater.check(force = true)?.newversion)
        } finally { stub.setVersion("1.0.0", "") }
    }
}
