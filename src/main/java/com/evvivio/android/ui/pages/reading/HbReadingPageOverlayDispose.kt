package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.DisposableEffectResult

// Resets the overlay state when the effect leaves composition.
internal class HbReadingPageOverlayDispose(
    private val onOverlayChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Always reports false, so the overlay is never left marked visible.
     */
    override fun dispose() {
        onOverlayChange(false)
    }
}
