/*
 * Wraps vm.deleteModel() in a () -> Unit object usable as a callback.
 */
package com.syrafen.bravolia.ui

import com.syrafen.bravolia.component.MainVM

internal class ParameterUiDeleteModel(private val vm: MainVM) : () -> Unit {
    override fun invoke() {
        // 删除数据
        vm.deleteModel()
    }
}
