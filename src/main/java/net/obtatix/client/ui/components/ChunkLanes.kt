/*
 * Draws a row of equal-width progress lanes on one Canvas, one lane per entry in lanes, with at
 * least one lane even when the list is empty. Each lane is painted in layers: a track first, then
 * a dim cyan underlay for its carried share, then the state-coloured fill from there to its live
 * value. A tick marks the leading edge while Running, and an amber outline pulses while
 * Refreshing. The pulse animation runs in every state, but only the refreshing outline reads it.
 */
package net.obtatix.client.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.obtatix.client.data.DownloadState
import net.obtatix.client.ui.theme.Ink

/**
 * Renders the transfer progress as rounded lanes.
 * Progress carried over from before paints a tinted underlay first, followed
 * by the live fill and, while running, the head marker. Refreshing draws a
 * pulsing amber outline around each lane.
 */
@Composable
fun ChunkLanes(
    lanes: List<Float>,
    state: DownloadState,
    modifier: Modifier = Modifier,
    carried: List<Float> = emptyList(),
    height: Dp = 10.dp,
    laneGap: Dp = 3.dp,
) {
    val refreshing = state == DownloadState.Refreshing

    val transition = rememberInfiniteTransition(label = "relink")
    // Sweeps from 0.35 to 1 over 550 ms, then reverses, so the outline alpha never drops below
    // 0.35.
    val pulse by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(550, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "relinkPulse",
    )

    Canvas(
        modifier
            .fillMaxWidth()
            .height(height),
    ) {
        // An empty list still draws one lane: n becomes 1 and getOrElse below supplies 0 progress.
        val n = lanes.size.coerceAtLeast(1)
        val gap = if (n > 1) laneGap.toPx() else 0f
        // Gaps come out of the width first; for example, 100 px with 4 lanes and 3 px gaps gives
        // (100 - 9) / 4 = 22.75 px per lane.
        val laneW = (size.width - gap * (n - 1)) / n
        // Many lanes on a narrow canvas can leave zero or negative width, so nothing is drawn at
        // all.
        if (laneW <= 0f) return@Canvas
        val radius = CornerRadius(2.dp.toPx(), 2.dp.toPx())

        val failed = state == DownloadState.Failed
        val fillColor = when {
            state == DownloadState.Failed -> Ink.danger
            else -> Ink.cyan
        }
        // Queued and Paused lanes show their fill at 45% alpha; every other state keeps full
        // alpha.
        val fillAlpha = when (state) {
            DownloadState.Queued, DownloadState.Paused -> 0.45f
            else -> 1f
        }

        for (i in 0 until n) {
            val x = i * (laneW + gap)
            // track
            drawRoundRect(
                color = Ink.raised,
                topLeft = Offset(x, 0f),
                size = Size(laneW, size.height),
                cornerRadius = radius,
            )
            // Out-of-range values are clamped, so widths stay inside the lane.
            val v = lanes.getOrElse(i) { 0f }.coerceIn(0f, 1f)
            // Carried progress is capped at the live value, so the underlay never passes it; with
            // v 0.6 and carried 0.8 the underlay stops at 0.6 and no fill follows.
            val savedAtStart = carried.getOrElse(i) { 0f }.coerceIn(0f, 1f).coerceAtMost(v)
            if (savedAtStart > 0f) {
                drawRoundRect(
                    color = Ink.cyan.copy(alpha = 0.28f),
                    topLeft = Offset(x, 0f),
                    size = Size(laneW * savedAtStart, size.height),
                    cornerRadius = radius,
                )
            }
            // fill
            if (v > savedAtStart) {
                // The fill starts where the underlay ends; with laneW 22.75, carried 0.2 and v 0.5
                // it begins 4.55 px in and spans 6.825 px.
                drawRoundRect(
                    color = fillColor.copy(alpha = fillAlpha),
                    topLeft = Offset(x + laneW * savedAtStart, 0f),
                    size = Size(laneW * (v - savedAtStart), size.height),
                    cornerRadius = radius,
                )
            }
            // head marker (running only) — a cyan-hover tick at the leading edge
            if (!failed && state == DownloadState.Running && v > 0.001f && v < 0.999f) {
                // The 1.5 px tick ends exactly at the leading edge, inside the filled part.
                drawRect(
                    color = Ink.cyanHover,
                    topLeft = Offset(x + laneW * v - 1.5f, 0f),
                    size = Size(1.5f, size.height),
                )
            }
            // refresh-pending outline pulse — around the whole lane
            if (refreshing) {
                // A stroke is centred on its path, so insetting by 0.7, half the 1.4 px width,
                // keeps the outline inside the lane; tiny lanes clamp to 0.
                val w = (laneW - 1.4f).coerceAtLeast(0f)
                val h = (size.height - 1.4f).coerceAtLeast(0f)
                drawRoundRect(
                    color = Ink.amber.copy(alpha = pulse),
                    topLeft = Offset(x + 0.7f, 0.7f),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                    style = Stroke(width = 1.4f),
                )
            }
        }
    }
}
