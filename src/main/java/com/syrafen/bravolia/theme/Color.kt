/*
 * Holds the app's shared Compose colors as ARGB hex values, where the top byte is alpha and the
 * remaining bytes are RGB.
 */
package com.syrafen.bravolia.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Blue_69FF = Color(0xFF1C69FF)//蓝色 69FF
/**
 * Same RGB as Blue_69FF but with alpha 0x88, which is 136/255, so about 53% opaque.
 */
val Blue_Half_69FF = Color(0x881C69FF)//蓝色 69FF

val Black_3033 = Color(0xFF2E3033)//黑色 主要

val Gray_F4F7 = Color(0xFFF2F4F7)
val Gray_F5F8 = Color(0xFFF3F5F8)
val Gray_8F99 = Color(0xFF8A8F99)
val Gray_E2E6 = Color(0xFFE0E2E6)
val Green_BF1D = Color(0xFF38BF1D)
val Red_4839 = Color(0xFFE64839)
val Yellow_9130  = Color(0xFFF29130)
val Purple_61F2  = Color(0xFF9161F2)
