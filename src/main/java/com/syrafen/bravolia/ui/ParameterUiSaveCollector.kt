/*
 * Turns each save result from a flow, a success flag plus an optional error, into a one-second
 * hint in Compose state.
 */
package com.syrafen.bravolia.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ParameterUiSaveCollector(private val hintData: MutableState<Pair<Boolean, String>>) :
    FlowCollector<Pair<Boolean, Throwable?>> {
    override suspend fun emit(value: Pair<Boolean, Throwable?>) {
        // 显示保存结果
        hintData.value = if (value.first) {
            Pair(true, "保存成功")
        } else {
            // For example, (false, null) gives "保存失败.", while a Throwable is appended through its
            // toString().
            Pair(true, "保存失败." + (value.second ?: ""))
        }

        delay(1000)
        // 关闭提示状态
        hintData.value = Pair(false, "")

    }
}
