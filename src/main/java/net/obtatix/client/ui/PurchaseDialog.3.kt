package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import net.obtatix.client.ui.components.cardShape
import net.obtatix.client.ui.theme.Ink

// Lays out a translucent, full-size column clipped to the card shape that centres its content.
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    // Clip precedes background so the fill stays inside cardShape; with the order swapped, the
    // background would paint the full rectangle beyond the shape.
    Column(
        modifier = Modifier.fillMaxSize().clip(cardShape)
            .background(Ink.surface.copy(alpha = 0.95f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
