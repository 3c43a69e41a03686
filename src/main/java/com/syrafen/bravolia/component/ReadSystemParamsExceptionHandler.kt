/*
 * Coroutine exception handler that prints the stack trace, then launches on vm.scope to emit a
 * read-failure hint through vm._hintEvent.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ReadSystemParamsExceptionHandler(private val vm: MainVM, private val showToast: Boolean) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.scope.launch {
            // When showToast is false, the launched coroutine does nothing, so the failure is only
            // printed.
            if (showToast) {
                vm._hintEvent.emit("读取系统参数失败")
            }
        }
    }
}
