/*
 * Launcher, not part of the app: starts the backend stand-in, then launches MainActivity under
 * Robolectric (the app's Android host here) and prints the texts its first screen shows.
 * Run: mvn -B test-compile exec:exec@start
 */
package net.obtatix.launch

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import kotlin.system.exitProcess
import net.obtatix.client.MainActivity
import net.obtatix.client.StubRunner
import net.obtatix.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        println("stand-in backend on ${StubServer.shared.base}")
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(StubRunner::class)
class LaunchApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun firstScreen() {
        compose.waitForIdle()
        println("== first screen of MainActivity ==")
        printTexts(compose.onRoot().fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
