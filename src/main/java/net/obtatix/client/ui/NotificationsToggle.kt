/*
 * Renders the notification switch from settings.notificationsGranted and routes each flip by
 * direction and platform level. Turning it on asks for the permission or records it, and turning
 * it off opens the system page for this app's notifications. The handler is remembered against the
 * launcher, view model and context, so it is rebuilt whenever any of them changes.
 */
package net.obtatix.client.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import net.obtatix.client.data.Settings

internal class NotificationsToggle(private val settings: Settings, private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>, private val vm: AppViewModel, private val context: Context) :
    @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        Toggle(
            on = settings.notificationsGranted,
            onChange =
                remember(notifLauncher, vm, context) {
                    { on ->
                        if (on) {
                            // Runtime permission exists only from Android 13 on; older versions grant it implicitly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // Only the request is started here; this class does not write
                                // notificationsGranted on this path.
                                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                vm.updateSettings { it.copy(notificationsGranted = true) }
                            }
                        } else {
                            // Switching off never changes settings directly; EXTRA_APP_PACKAGE
                            // picks this app's page.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName),
                            )
                        }
                    }
                },
        )
    }
}
