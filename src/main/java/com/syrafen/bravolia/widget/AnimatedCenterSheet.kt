/*
 * Shows content centred over a full-screen black scrim. When isVisible becomes true, the scrim
 * fades to half opacity and the content slides up from below. Both steps reverse on hide, and the
 * scrim stays drawn until its alpha reaches zero. Scrim taps call onDismiss, and content taps are
 * swallowed.
 */
package com.syrafen.bravolia.widget

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * 封装的方法 居中弹窗
 */
@Composable
fun AnimatedCenterSheet(
    isVisible: Boolean,
    onDismiss: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // One remembered 300 ms tween drives both animations, so the fade and the slide finish
    // together.
    val animationSpec = remember { tween<Float>(durationMillis = 300) }
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (isVisible) 0.5f else 0f,
        animationSpec = animationSpec,
        label = "background_alpha"
    )
    // The value is used in dp, so hidden content sits 600 dp below the centre.
    val offsetY by animateFloatAsState(
        targetValue = if (isVisible) 0f else 600f,
        animationSpec = animationSpec,
        label = "sheet_translation"
    )
    // With a null onDismiss, scrim taps are still consumed but do nothing.
    val dismissCallback: () -> Unit = remember(onDismiss) { { onDismiss?.invoke() } }

    // Checking alpha as well as isVisible lets the exit animation play; during it isVisible is
    // already false.
    if (!isVisible && backgroundAlpha <= 0f) {
        Spacer(modifier = Modifier.height(0.1.dp))
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backgroundAlpha))
            .clickablePure(dismissCallback)
            .navigationBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = offsetY.dp)
                .fillMaxWidth()
                .wrapContentHeight()
                .clickablePure { }
        ) {
            Column(modifier = Modifier.align(Alignment.Center)) {
                content()
            }
        }
    }
}

/**
 * A null indication and interaction source give a click with no ripple or press feedback.
 */
fun Modifier.clickablePure(onClick: () -> Unit): Modifier = this.clickable(
    indication = null,
    interactionSource = null
) { onClick() }


@Preview(widthDp = 375, heightDp = 600)
@Composable
fun TestIceParams() {
    Box(modifier = Modifier.background(Color.White)) {

    }
}
