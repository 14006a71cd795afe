package net.obtatix.client.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 深色调色板：text / textDim / textFaint 在 floor、surface、raised 上都保持可读。 */
object Ink {
    val floor = Color(0xFF0B0F14)
    val surface = Color(0xFF121820)
    val raised = Color(0xFF1B232D)
    val line = Color(0xFF2F3A47)
    val lineSoft = Color(0xFF222B36)
    val text = Color(0xFFE8EEF4)
    val textDim = Color(0xFFA3AFBC)
    val textFaint = Color(0xFF7D8896)
    val cyan = Color(0xFF22D3EE)
    val cyanHover = Color(0xFF67E8F9)
    val cyanGhost = Color(0x2422D3EE)
    val cyanFaint = Color(0x1422D3EE)
    val cyanInk = Color(0xFF04232B)
    val amber = Color(0xFFF5B942)
    val amberGhost = Color(0x1FF5B942)
    val danger = Color(0xFFF87171)
    val dangerGhost = Color(0x1FF87171)
    val green = Color(0xFF4ADE80)
}

val monoSmall = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 15.sp)
val monoText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp)
val monoLarge = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium)
val eyebrowStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 10.sp, lineHeight = 14.sp, letterSpacing = 1.2.sp)
