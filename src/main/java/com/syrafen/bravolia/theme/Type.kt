package com.syrafen.bravolia.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Set of Material typography styles to start with
val kmpType = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)

//标题 20 主色
val ts_blue69ff_20sp_28sp_weight600
    = TextStyle.Default.copy(fontWeight = FontWeight(600),  fontSize = 20.sp, lineHeight = 28.sp, color = Blue_69FF)

//正文16 主色
val ts_gray3033__16sp_24sp_weight400
    = TextStyle.Default.copy(fontWeight = FontWeight(400),  fontSize = 16.sp, lineHeight = 24.sp, color = Black_3033)

//正文14 主色
val ts_gray3033__14sp_22sp_weight400
    = TextStyle.Default.copy(fontWeight = FontWeight(400),  fontSize = 14.sp, lineHeight = 22.sp, color = Black_3033)

//标注 文字颜色
val ts_greenbf1d__18sp_26sp_weight600
= TextStyle.Default.copy(fontWeight = FontWeight(600),  fontSize = 18.sp, lineHeight = 26.sp, color = Green_BF1D)

//一级标题24 文字颜色
val ts_greenbf1d__24sp_32sp_weight600
    = TextStyle.Default.copy(fontWeight = FontWeight(600),  fontSize = 24.sp, lineHeight = 32.sp, color = Green_BF1D)
