/*
 * Coroutine exception handler for setting system parameters: it logs the uncaught failure, then
 * tells the user through the hint stream.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 设置系统参数异常回调器
 * */
class SetSystemParamsExceptionHandler(private val vm: MainVM)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The hint text carries no detail of the cause, so this trace is the only record of it.
        exception.printStackTrace()
        vm.scope.launch {
            vm._hintEvent.emit("设置系统参数失败")
        }
    }
}
