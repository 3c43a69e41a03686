/*
 * Coroutine exception handler that only prints the uncaught throwable's stack trace. Unlike the
 * view-model-bound handlers in this package, it emits no hint or event.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 显示运行时栈跟踪的异常处理器
 * */
class StackTracePrintingExceptionHandler
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
    }
}
