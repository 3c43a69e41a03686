/*
 * Moves focus to the field bound to the given FocusRequester.
 */
package com.syrafen.bravolia.widget

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestEditFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
