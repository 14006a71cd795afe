/*
 * Turns text into QR codes and shows them in Compose. Both text paths go through the private
 * encode step, which builds an ARGB bitmap from a ZXing bit matrix. The text composable draws that
 * bitmap right away, while encodeQrPng packs it as PNG bytes, which the byte-array composable can
 * decode and draw later. DrawQrImage does the drawing for both composables.
 */
package net.obtatix.client.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import net.obtatix.client.ui.theme.Ink

/**
 * Renders [text] as a square QR bitmap.
 * Module pixels are drawn in [dark] on a white background.
 */
@Composable
fun QrImage(
    text: String,
    modifier: Modifier = Modifier,
    pixels: Int = 512,
    dark: Color = Ink.cyanInk,
) {
    // Keyed on all three inputs, so recomposition re-encodes only when the text, size or colour
    // changes.
    val bitmap = remember(text, pixels, dark) { encode(text, pixels, dark.toArgb()).asImageBitmap() }
    DrawQrImage(bitmap, modifier)
}

/** Renders PNG bytes as a QR image; draws nothing if they can't be decoded. */
@Composable
fun QrImage(png: ByteArray, modifier: Modifier = Modifier) {
    // ByteArray keys compare by reference, so a new array with the same bytes decodes again.
    val bitmap = remember(png) { BitmapFactory.decodeByteArray(png, 0, png.size)?.asImageBitmap() }
    if (bitmap == null) return
    DrawQrImage(bitmap, modifier)
}

@Composable
private fun DrawQrImage(bitmap: ImageBitmap, modifier: Modifier) {
    Image(
        bitmap = bitmap,
        contentDescription = "二维码",
        modifier = modifier,
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.None, // keep module edges crisp
    )
}

/** Encode [text] to a PNG byte array. */
fun encodeQrPng(
    text: String,
    pixels: Int = 720,
    darkArgb: Int = android.graphics.Color.BLACK,
): ByteArray {
    // Uses a margin of two modules, one more than the on-screen default.
    val bitmap = encode(text, pixels, darkArgb, margin = 2)
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}

private fun encode(text: String, pixels: Int, darkArgb: Int, margin: Int = 1): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
        EncodeHintType.MARGIN to margin,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // Level Q lets about a quarter of the code be damaged and still read; the matrix is at least
    // pixels wide, with modules scaled up to fill it.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, pixels, pixels, hints)
    val light = android.graphics.Color.WHITE
    val w = matrix.width
    val h = matrix.height
    val px = IntArray(w * h)
    for (i in px.indices) {
        // Row-major layout: with w = 512, index 1030 maps to x = 6, y = 2.
        px[i] = if (matrix.get(i % w, i / w)) darkArgb else light
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
}
