/*
 * Models an AI assist request as initial, loading, succeeded or failed.
 */
package com.evvivio.android.ui.screens.article

sealed class AiAssistState {
    object Initial : AiAssistState()
    object Loading : AiAssistState()
    /**
     * Defaults make Success() an empty, uncached result.
     */
    data class Success(
        val message: String = "",
        val isCached: Boolean = false
    ) : AiAssistState()
    data class Error(
        val message: String
    ) : AiAssistState()
}
