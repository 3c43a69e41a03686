/*
 * Closed set of app-wide events; ShowMessage carries text to display.
 */
package com.syrafen.bravolia.utils

sealed interface AppEvent {
    data class ShowMessage(val message: String) : AppEvent
}
