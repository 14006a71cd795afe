package net.obtatix.client.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Remembers a function that opens a link in the system browser.
 */
@Composable
fun rememberUrlOpener(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on context, so the opener is rebuilt whenever the composition's context changes.
    return remember(context) {
        { url ->
            try {
                // NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                // No browser installed; surface the url rather than fail silently.
                Toast.makeText(context, "没有可用的浏览器，请手动访问 $url", Toast.LENGTH_LONG).show()
            }
        }
    }
}
