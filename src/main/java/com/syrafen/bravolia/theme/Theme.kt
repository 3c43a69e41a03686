/*
 * Wraps composable content in a MaterialTheme built from the app's color constants and kmpType, so
 * descendants that read MaterialTheme get these values.
 */
package com.syrafen.bravolia.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 可在此统一扩展、会影响到系统中的Material主题色的设置
 * */
@Composable
fun KmpTheme(
    content: @Composable () -> Unit
) {

    // Only a light scheme is ever built, whatever the system setting, and roles not passed here,
    // such as error or surface, keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blue_69FF,
            onPrimary = Color.White,
            primaryContainer = Color.White,
            onPrimaryContainer = Blue_69FF,
            secondary = Color.White,
            onSecondary = Black_3033,
            tertiary = Color.White,
            background = Color.White
        ),
        typography = kmpType,
        content = content
    )
}
