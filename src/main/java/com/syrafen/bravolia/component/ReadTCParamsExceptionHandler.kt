/*
 * Coroutine exception handler that prints the stack trace, then launches on vm.scope to call
 * vm.emitReadParamsFailedHint, with no flag to suppress the hint.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ReadTCParamsExceptionHandler(private val vm: MainVM) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // handleException is not a suspend function, so the hint is sent from a new coroutine on
        // vm.scope.
        vm.scope.launch {
            vm.emitReadParamsFailedHint()
        }
    }
}
