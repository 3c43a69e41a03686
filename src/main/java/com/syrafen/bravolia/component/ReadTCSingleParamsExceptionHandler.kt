/*
 * Coroutine exception handler that prints the stack trace and then launches on vm.scope to call
 * vm.emitReadParamsFailedHint on every failure.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ReadTCSingleParamsExceptionHandler(private val vm: MainVM) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // The hint is sent from a launched coroutine because handleException is an ordinary,
        // non-suspending function.
        vm.scope.launch {
            vm.emitReadParamsFailedHint()
        }
    }
}
