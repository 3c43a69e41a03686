/*
 * Collects hint strings from a flow into a Compose state pair of visible flag and text, showing
 * each hint for one second.
 */
package com.syrafen.bravolia.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ControlUiHintCollector(private val hintData: MutableState<Pair<Boolean, String>>) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        // 显示提示
        hintData.value = Pair(true, value)

        // Suspending here holds off the next collected hint for one second.
        delay(1000)
        // 关闭提示状态
        hintData.value = Pair(false, value)

    }
}
