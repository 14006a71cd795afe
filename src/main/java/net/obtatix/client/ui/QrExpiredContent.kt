/*
 * Shows the shared error text, or a default expiry notice when it is empty, above a clickable
 * retry label. Clicking that label only increments the round counter passed in by the caller.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall

/** Expired-QR placeholder: shows the error (or a default notice) and a retry link that bumps the round. */
@Composable
internal fun QrExpiredContent(error: MutableState<String>, round: MutableIntState) {
    // An empty error string falls back to the default notice, so this line always shows some text.
    Text(
        error.value.ifEmpty { "二维码已过期" },
        color = Ink.text,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(10.dp))
    // Clip comes before clickable, so the press ripple stays within ctlShape. Padding comes after
    // it, so the padded area is also part of the touch target.
    Text(
        "重新获取",
        modifier = Modifier
            .clip(ctlShape)
            .clickable { round.intValue += 1 }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = Ink.cyan,
        style = monoSmall,
    )
}
