/*
 * Renders the battery optimization switch, whose position mirrors
 * settings.ignoreBatteryOptimization. Neither branch writes settings; each only opens a system
 * screen, so the switch moves only when a new settings value is passed in.
 */
package net.obtatix.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import net.obtatix.client.data.Settings

internal class BatteryOptimizationToggle(private val settings: Settings, private val context: Context) :
    @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        Toggle(
            on = settings.ignoreBatteryOptimization,
            onChange =
                remember(context) {
                    { on ->
                        if (on) {
                            // Turning on opens the system request to exempt this package, named
                            // through a package: URI built from the context.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                    .setData(Uri.parse("package:${context.packageName}")),
                            )
                        } else {
                            context.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    }
                },
        )
    }
}
