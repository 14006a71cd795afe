/*
 * Renders the switch for using the app-private directory; flipping it hands the view model an
 * update that copies the settings it receives with only useAppPrivateDir replaced.
 */
package net.obtatix.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import net.obtatix.client.data.Settings

internal class UseAppPrivateDirToggle(private val settings: Settings, private val vm: AppViewModel) :
    @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        Toggle(
            on = settings.useAppPrivateDir,
            onChange = remember(vm) { { on -> vm.updateSettings { it.copy(useAppPrivateDir = on) } } },
        )
    }
}
