package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 设置TC单个参数异常回调器
 * */
class SetTcSingleParamsExceptionHandler
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    // Any exception reaching this handler is dropped: no trace, no hint, no rethrow.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // 异常被忽略
    }
}
