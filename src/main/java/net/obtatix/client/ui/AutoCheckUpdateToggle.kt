/*
 * Renders the automatic update check switch: its position comes from the given settings snapshot,
 * and flipping it asks the view model to store a copy with only autoCheckUpdate changed.
 */
package net.obtatix.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import net.obtatix.client.data.Settings

internal class AutoCheckUpdateToggle(private val settings: Settings, private val vm: AppViewModel) :
    @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        Toggle(
            on = settings.autoCheckUpdate,
            onChange = remember(vm) { { on -> vm.updateSettings { it.copy(autoCheckUpdate = on) } } },
        )
    }
}
