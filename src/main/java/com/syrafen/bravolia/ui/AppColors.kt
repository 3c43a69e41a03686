/*
 * Holds the app's fixed color palette as Compose Color constants in one object, grouped into
 * brand, text, border, background and status colors.
 */
package com.syrafen.bravolia.ui

import androidx.compose.ui.graphics.Color

/** 品牌色 */
object AppColors {
    /**
     * Each value is a 32-bit ARGB literal whose leading FF byte makes the color fully opaque.
     */
    val Primary = Color(0xFF4F6EF7)
    val PrimaryHover = Color(0xFF3B5DE8)
    val PrimaryLight = Color(0xFFEEF1FE)

    /** 文字色 */
    val TextPrimary = Color(0xFF111827)
    val TextSecondary = Color(0xFF4B5563)
    val TextTertiary = Color(0xFF9CA3AF)

    /** 边框色 */
    val Border = Color(0xFFE5E7EB)
    val BorderLight = Color(0xFFF3F4F6)

    /** 背景色 */
    val BgPage = Color(0xFFF5F7FA)
    val BgHover = Color(0xFFF9FAFB)

    /** 状态色 */
    val Success = Color(0xFF10B981)
    val SuccessLight = Color(0xFFECFDF5)
    val Warning = Color(0xFFF59E0B)
    val WarningLight = Color(0xFFFFFBEB)

    val Danger = Color(0xFFEF4444)
}
