/*
 * Broadcasts AppEvents to current collectors; with no replay, events posted before collection
 * starts are lost.
 */
package com.syrafen.bravolia.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AppEventBus {
    /**
     * post suspends only once 64 events wait unread.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    suspend fun post(event: AppEvent) {
        _events.emit(event)
    }
}
