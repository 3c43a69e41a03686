package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 设置TC单个参数异常回调器
 * */
class SetTcSingleParamsExceptionHandler(private val vm: MainVM)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // handleException cannot suspend, so the failure hint is emitted from a new coroutine.
        vm.scope.launch {
            vm._hintEvent.emit("设置参数失败")
        }
    }
}
