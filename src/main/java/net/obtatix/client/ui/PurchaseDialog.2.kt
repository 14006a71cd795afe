package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.obtatix.client.data.PackageOffer
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.components.pillShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall

// Draws one package offer card with its name, benefit, price and an optional
// buy button shown when the card is expanded.
@Composable
fun PackageOfferCard(
    pkg: PackageOffer,
    enabled: Boolean,
    expanded: Boolean = false,
    onClick: () -> Unit,
    onBuy: (() -> Unit)? = null,
) {
    // Modifier order matters here. Clipping comes before the background and the click ripple so
    // both follow cardShape. Clickable comes before padding so the padded edge is also tappable.
    // Disabling it blocks selection but not the buy button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Ink.raised)
            .then(if (expanded) Modifier.border(1.dp, Ink.cyan, cardShape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // The weighted name takes the remaining width, pushing the badge to the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pkg.name,
                style = MaterialTheme.typography.bodyMedium,
                color = Ink.text,
                modifier = Modifier.weight(1f),
            )
            if (pkg.isBest) {
                Text(
                    text = "最长有效期",
                    modifier = Modifier
                        .clip(pillShape)
                        .background(Ink.cyanGhost)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    style = monoSmall,
                    color = Ink.cyan,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Bottom alignment keeps the small sign and benefit text level with the bottom of the
        // larger price.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = pkg.benefit,
                style = MaterialTheme.typography.bodySmall,
                color = Ink.textDim,
                modifier = Modifier.weight(1f),
            )
            // Free offers drop the currency sign, so priceText stands alone.
            if (!pkg.isFree) {
                Text(
                    text = "￥",
                    style = MaterialTheme.typography.bodySmall,
                    color = Ink.textDim,
                )
            }
            Text(
                text = pkg.priceText,
                style = MaterialTheme.typography.titleMedium,
                color = Ink.cyan,
            )
        }
        // The button needs both expanded and onBuy. An expanded card with no onBuy shows only the
        // cyan border.
        if (expanded && onBuy != null) {
            Spacer(Modifier.height(10.dp))
            PrimaryButton(
                text = pkg.actionText,
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                height = 40.dp,
            )
        }
    }
}
