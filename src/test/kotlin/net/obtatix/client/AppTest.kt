package net.obtatix.client

import android.content.ClipData
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import net.obtatix.client.ui.AppViewModel
import net.obtatix.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test plumbing: the stand-in, MainActivity launched on demand, and waits in real time. */
@RunWith(StubRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
abstract class AppTest {
    val stub: StubServer = StubServer.shared

    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    val app: ObtaTixApp get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    val vm: AppViewModel get() {
        var v: AppViewModel? = null
        scenario!!.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }
        return v!!
    }

    val activity: MainActivity get() {
        var a: MainActivity? = null
        scenario!!.onActivity { a = it }
        return a!!
    }

    /** The user leaves the app and comes back to it. */
    fun backToForeground() {
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    /** A token of the stand-in saved on the device, as a finished sign-in leaves it. */
    fun signIn(name: String, seconds: Long = 30L * 86400): String = stub.issueToken(name, seconds).also { app.tokens.save(it) }

    /** Lets real time pass for the network threads while the main looper and Compose's clock keep up. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        var left = timeoutMs
        while (!cond()) {
            check(left > 0) { "timed out waiting for $what" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(20)
            left -= 20
        }
    }

    fun putOnClipboard(text: String) =
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", text))

    fun shown(text: String): Boolean = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor("\"$text\"", timeoutMs) { shown(text) }

    /**
     * Robolectric makes a new Application for each test, but AndroidViewModelFactory caches the first one
     * statically, so the next test's AppViewModel would talk to the previous test's app.
     */
    @Before fun forgetCachedApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's directories the same way.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Robolectric's default network is cellular; tests start on Wi-Fi unless they switch. */
    @Before fun onWifi() = useNetwork(wifi = true)

    /** Makes the active network Wi-Fi or cellular and tells the registered callbacks, as the system does. */
    fun useNetwork(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    @After fun closeActivity() { scenario?.close() }
}
