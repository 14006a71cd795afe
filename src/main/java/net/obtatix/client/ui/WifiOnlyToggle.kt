/*
 * Renders the wifiOnly switch; its remembered handler is rebuilt only when the view model changes
 * and sets wifiOnly on whatever value updateSettings supplies.
 */
package net.obtatix.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import net.obtatix.client.data.Settings

internal class WifiOnlyToggle(private val settings: Settings, private val vm: AppViewModel) :
    @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        Toggle(
            on = settings.wifiOnly,
            onChange = remember(vm) { { on -> vm.updateSettings { it.copy(wifiOnly = on) } } },
        )
    }
}
