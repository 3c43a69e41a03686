/*
 * Exception handler for OTA coroutines: after printing the trace, it launches on the view model's
 * scope to clear the progress flag and emit false as the OTA result.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class OtaExceptionHandler(private val vm: MainVM):AbstractCoroutineContextElement(
    CoroutineExceptionHandler),CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.scope.launch{
            vm._progress.value = false
            vm._otaEvent.emit(false)
        }
    }
}
