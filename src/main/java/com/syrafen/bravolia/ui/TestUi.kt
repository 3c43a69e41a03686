/*
 * Provides two overloads of a placeholder composable, chosen by the component's type, and each
 * fills all its space with a solid color: green for ControlComponent and red for
 * ParamSettingComponent.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.syrafen.bravolia.component.ControlComponent
import com.syrafen.bravolia.component.ParamSettingComponent

@Composable
fun TestUi(component: ControlComponent) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Green))
}

@Composable
fun TestUi(component: ParamSettingComponent) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Red))
}
