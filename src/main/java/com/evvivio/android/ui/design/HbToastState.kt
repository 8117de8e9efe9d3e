package com.evvivio.android.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Ephemeral toast message — using [mutableStateOf] so the UI recomposes the instant a message
 * is set.
 */
class HbToastState {
    /**
     * Null means no message; show overwrites any current one rather than queueing it.
     */
    var message: String? by mutableStateOf(null)
        private set

    fun show(text: String) {
        message = text
    }

    fun clear() {
        message = null
    }
}
