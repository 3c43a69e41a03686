/*
 * Adds two rounded 8dp card styles to Modifier: white fill with a light gray outline, and a tinted
 * fill outlined in a chosen color.
 */
package com.syrafen.bravolia.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syrafen.bravolia.theme.Gray_E2E6

fun Modifier.whiteBorder(enable: Boolean = true) = let {
    // Disabled cards keep white at half alpha.
    val color = if (enable) Color.White else Color.White.copy(0.5f)
    this.background(color, RoundedCornerShape(8.dp))
        .border(1.dp, Gray_E2E6, RoundedCornerShape(8.dp))
}

fun Modifier.colorBorder(bgColor: Color) = let {
    // Fill is bgColor at 10% alpha, outline full strength: red gives faint pink inside a solid red
    // border.
    this
        .background(bgColor.copy(0.1f), RoundedCornerShape(8.dp))
        .border(1.dp, bgColor, RoundedCornerShape(8.dp))
}
