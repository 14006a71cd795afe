package net.obtatix.client.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Renders an SVG `path d="..."` string using a viewBox of 0..16 by default,
 * scaled to the given [size] in dp. A non-positive [strokeWidth] fills the path
 * instead of stroking it.
 */
@Composable
fun PathIcon(
    pathData: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    strokeWidth: Float = 1.3f,
    viewport: Float = 16f,
) {
    // The string is parsed again only when `pathData` changes, not on every recomposition.
    val path = remember(pathData) { PathParser().parsePathString(pathData).toPath() }
    Canvas(modifier = modifier.size(size)) {
        // 16dp at density 2 is 32 px, so 32 / 16 gives a scale of 2.
        val scaleFactor = this.size.minDimension / viewport
        // Scaling about the top-left corner maps viewport (0,0) to the canvas origin; the default
        // centre pivot would shift the path.
        withTransform({ scale(scaleFactor, scaleFactor, pivot = Offset.Zero) }) {
            if (strokeWidth > 0f) {
                // The stroke width is drawn inside the scale, so it is in viewport units and grows
                // with the icon: 1.3 at a scale of 2 draws 2.6 px.
                drawPath(
                    path,
                    color,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            } else {
                drawPath(path, color, style = Fill)
            }
        }
    }
}
