/*
 * Coroutine exception handler for setting parameters: it prints the failure's stack trace and then
 * emits a fixed set-parameters-failed hint.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 设置参数异常回调器
 * */
class SetTcParamsExceptionHandler(private val vm: MainVM) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // handleException cannot suspend, so the hint is emitted from a new coroutine on vm.scope.
        vm.scope.launch {
            vm._hintEvent.emit("设置参数失败")
        }
    }
}
