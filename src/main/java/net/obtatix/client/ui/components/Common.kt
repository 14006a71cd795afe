/*
 * Shared Compose building blocks for the client's dark interface: cards, buttons, banners, error
 * notes, progress bars, chips, avatars, setting rows and dividers, styled from the Ink palette and
 * the three shapes declared below. Each composable starts its modifier chain from the caller's
 * Modifier and then appends its own sizing, clipping, background and padding. Callers keep control
 * of outer layout while the component fixes its look. Icons are drawn through PathIcon with Glyph
 * paths or caller-supplied strings. AvatarDot decodes optional image bytes once per array and
 * falls back to a private initial badge when there is no usable image.
 */
package net.obtatix.client.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.eyebrowStyle
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

val cardShape = RoundedCornerShape(10.dp)
val ctlShape = RoundedCornerShape(6.dp)
/**
 * Compose clamps a corner radius to half the shorter side, so 999.dp gives fully rounded ends on
 * any element shown here, and a true circle when width equals height, as with the avatars.
 */
val pillShape = RoundedCornerShape(999.dp)

/** Mono uppercase eyebrow label. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = Ink.textFaint) {
    Text(text.uppercase(), color = color, style = eyebrowStyle, modifier = modifier)
}

/** Dark surface card with a hairline border. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // Clipping before the background makes the fill follow the rounded corners. The border reuses
    // cardShape so it traces the same outline, and padding comes last so only the content is
    // inset, not the border.
    Box(
        modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Ink.surface)
            .border(1.dp, Ink.lineSoft, cardShape)
            .padding(padding),
    ) { content() }
}

/** The single commit action: cyan fill, dark ink. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 44.dp,
    glyph: String = "", // optional leading icon path
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = ctlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Ink.cyan,
            contentColor = Ink.cyanInk,
            disabledContainerColor = Ink.raised,
            disabledContentColor = Ink.textFaint,
        ),
        modifier = modifier.height(height),
    ) {
        // An empty glyph skips both the icon and its spacer, so text-only buttons carry no leading
        // gap; the icon tint follows enabled to match the button's text colours.
        if (glyph.isNotEmpty()) {
            PathIcon(glyph, if (enabled) Ink.cyanInk else Ink.textFaint, Modifier, 17.dp, 0f, 24f)
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/** Quiet secondary button: transparent + hairline border. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = ctlShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = Ink.text,
            disabledContentColor = Ink.textFaint,
        ),
        border = BorderStroke(1.dp, Ink.line),
        modifier = modifier.height(44.dp),
    ) { Text(text) }
}

/** Amber advisory banner with an optional action. */
@Composable
fun Banner(text: String, action: String, modifier: Modifier = Modifier, onAction: () -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(ctlShape)
            .background(Ink.amberGhost)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PathIcon(Glyph.WARN, color = Ink.amber, size = 16.dp)
        Spacer(Modifier.width(11.dp))
        // Weight 1f gives the message all leftover width, so long text wraps rather than pushing
        // the action off the end of the row.
        Text(text, color = Ink.amber, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // With an empty action string nothing clickable is drawn, and onAction is never wired up.
        if (action.isNotEmpty()) {
            Spacer(Modifier.width(12.dp))
            // Clipping before clickable bounds the touch ripple to the rounded shape. Padding
            // after clickable enlarges the touch area around the label.
            Text(
                action,
                color = Ink.amber,
                style = monoSmall,
                modifier = Modifier
                    .clip(ctlShape)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
    }
}

/** Red error note. */
@Composable
fun ErrorNote(text: String, modifier: Modifier = Modifier) {
    // Top alignment keeps the warning icon level with the first line when a long message wraps
    // onto several lines.
    Row(
        modifier
            .fillMaxWidth()
            .clip(ctlShape)
            .background(Ink.dangerGhost)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PathIcon(Glyph.WARN, color = Ink.danger, size = 15.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Ink.danger, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Thin progress bar (cyan, default). [progress] is clamped to 0f..1f. */
@Composable
fun Bar(progress: Float, modifier: Modifier = Modifier, color: Color = Ink.cyan, height: Dp = 4.dp) {
    // The outer box is the full-width track; the inner box is the filled part, drawn over it from
    // the start edge.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(Ink.raised),
    ) {
        // The fill width is a fraction of the track. For example, 0.35 fills 35%, 1.4 is clamped
        // to a full bar, and -0.2 to an empty one. A radius of height/2 (2.dp at the default 4.dp)
        // rounds both ends of both boxes.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(height)
                .clip(RoundedCornerShape(height / 2))
                .background(color),
        )
    }
}

/** Small pill with an icon + mono label. */
@Composable
fun Chip(glyph: String, text: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(pillShape)
            .background(Ink.raised)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is held to one line with an ellipsis so the pill never grows taller.
        PathIcon(glyph, color = Ink.cyan, size = 13.dp, strokeWidth = 1.2f)
        Spacer(Modifier.width(7.dp))
        Text(
            text,
            color = Ink.textDim,
            style = monoSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Round avatar — shows the photo ([png] raw image bytes) when it decodes,
 * falling back to the cyan initial dot.
 */
@Composable
fun AvatarDot(initial: String, modifier: Modifier = Modifier, size: Dp = 40.dp, png: ByteArray? = null) {
    // Decode once per image rather than on every recomposition.
    val photo = remember(png) {
        // A null png leaves photo null. decodeByteArray returns null for bytes it cannot decode,
        // and runCatching turns a thrown exception into null too, so every failure falls through
        // to the initial badge.
        png?.let {
            runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull()
        }
    }
    // The early return ensures only one of photo or initial is drawn.
    if (photo != null) {
        // Crop fills the square box before pillShape clips it to a circle, so non-square photos
        // are trimmed rather than distorted.
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = modifier
                .size(size)
                .clip(pillShape)
                .border(1.dp, Ink.cyan, pillShape),
            contentScale = ContentScale.Crop,
        )
        return
    }
    AvatarInitial(initial, modifier, size)
}

@Composable
private fun AvatarInitial(initial: String, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    Box(
        modifier
            .size(size)
            .clip(pillShape)
            .background(Ink.cyanGhost)
            .border(1.dp, Ink.cyan, pillShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(initial, color = Ink.cyan, style = monoText)
    }
}

/** A settings row: label + subtitle on the left, a trailing control on the right. */
@Composable
fun SettingRow(title: String, subtitle: String = "", modifier: Modifier = Modifier, control: @Composable () -> Unit) {
    // The weighted column absorbs spare width, which keeps the control pinned to the right edge
    // whatever the text length.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink.text, style = MaterialTheme.typography.bodyMedium)
            // An empty subtitle drops both the text and its 3.dp spacer, so a title-only row has
            // no dangling gap.
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(14.dp))
        control()
    }
}

/** Horizontal keyline rule. */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    // A full-width, 1.dp-tall filled box serves as the rule, in the same lineSoft colour as the
    // card borders.
    Box(modifier.fillMaxWidth().height(1.dp).background(Ink.lineSoft))
}
