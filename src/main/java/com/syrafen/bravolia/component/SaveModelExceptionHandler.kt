/*
 * Coroutine exception handler for saving a model to a file: any uncaught failure goes to the save
 * event stream instead of the hint stream.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 保存至文件异常回调器
 * */
class SaveModelExceptionHandler(private val vm: MainVM) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        vm.scope.launch {
            // The false marks the save as failed, and the exception travels with it in the pair.
            vm._saveEvent.emit(false to exception)
        }
    }
}
