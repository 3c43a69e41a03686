/*
 * Exception handler for model-import coroutines that only prints the stack trace and shows nothing
 * to the user.
 */
package com.syrafen.bravolia.component

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ImportModelExceptionHandler: AbstractCoroutineContextElement(
    CoroutineExceptionHandler
),CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
    }
}
