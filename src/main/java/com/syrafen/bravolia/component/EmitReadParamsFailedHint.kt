/*
 * Emits a read-parameters-failed hint on the view model's hint event stream.
 */
package com.syrafen.bravolia.component

internal suspend fun MainVM.emitReadParamsFailedHint() {
    _hintEvent.emit("读取参数失败")
}
