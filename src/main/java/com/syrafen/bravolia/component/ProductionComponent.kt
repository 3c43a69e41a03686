/*
 * Keeps a list of production series, each with its models, as observable state. It starts from one
 * built-in series, and callers can mark one series and one of its models as selected. Collectors
 * read serialVos, and each call to updateSelectInfo replaces the whole list, which emits a new
 * value.
 */
package com.syrafen.bravolia.component

import com.arkivanov.decompose.ComponentContext
import com.syrafen.bravolia.model.ProductionModelVo
import com.syrafen.bravolia.model.ProductionSerialVo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProductionComponent(
    context: ComponentContext
): ComponentContext by context {

    /**
     * Filled from mockData when the component is built; only updateSelectInfo changes it.
     */
    private val _serialVos = MutableStateFlow(mockData())
    val serialVos: StateFlow<List<ProductionSerialVo>> = _serialVos.asStateFlow()

    fun updateSelectInfo(serialIndex: Int, modelIndex: Int) {
        // update applies the transform atomically and retries it if another write happens at the
        // same time.
        _serialVos.update { currentList ->
            currentList.mapIndexed { sIdx, serialVo ->
                val isTargetSerial = sIdx == serialIndex
                // With serialIndex 0 and modelIndex 0, ROMA 1 stays selected. An index out of
                // range matches nothing, so every selection flag is cleared.
                val updatedModelList = serialVo.modelList.mapIndexed { mIdx, modelVo ->
                    modelVo.copy(isSelected = isTargetSerial && mIdx == modelIndex)
                }
                serialVo.copy(
                    modelList = updatedModelList,
                    isSelected = isTargetSerial
                )
            }
        }
    }

    private fun mockData(): List<ProductionSerialVo> = listOf(
        ProductionSerialVo(
            modelList = listOf(
                ProductionModelVo(
                    name = "ROMA 1",
                    desc = "单系统基础型",
                    isSelected = true
                )
            ),
            name = "示例标品温控器系列",
            desc = "单/双系统压缩机温控",
            isSelected = true
        )
    )
}
