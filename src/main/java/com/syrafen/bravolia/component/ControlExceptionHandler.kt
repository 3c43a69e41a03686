/*
 * Coroutine exception handler for control jobs: it prints the failure and stack trace, then emits
 * the control's parameter name with a failure suffix as a hint event.
 */
package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.ControlVo
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ControlExceptionHandler(private val vm: MainVM, private val controlVo: ControlVo):AbstractCoroutineContextElement(
    CoroutineExceptionHandler),CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        println("control failed")
        exception.printStackTrace()
        println("111")
        // handleException cannot suspend, so the emit runs in a new coroutine on the view model's
        // scope.
        vm.scope.launch{
            vm._hintEvent.emit(controlVo.paramName+"失败")
        }
        println("222")
    }
}
