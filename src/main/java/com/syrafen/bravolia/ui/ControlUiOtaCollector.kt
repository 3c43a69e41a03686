/*
 * Stores each OTA result from a flow as a shown flag plus success value, and nothing here sets the
 * flag back.
 */
package com.syrafen.bravolia.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ControlUiOtaCollector(private val showOtaResult: MutableState<Pair<Boolean, Boolean>>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        showOtaResult.value = Pair(true, value)
    }
}
