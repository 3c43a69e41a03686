/*
 * Coroutine exception handler for factory-reset work: an uncaught failure is not logged but shown
 * to the user as a reset-failed hint.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 恢复出厂异常回调器
 * */
class ResetToFactoryExceptionHandler(private val vm: MainVM)
    :AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // handleException cannot suspend, so the emit runs in a new coroutine on vm.scope.
        vm.scope.launch {
            vm._hintEvent.emit("恢复出厂设置失败")
        }
    }
}
