package com.evvivio.android.ui.pages.reading

// Default overlay-change callback; ignores the new value.
internal object HbReadingPageOverlayChange : (Boolean) -> Unit {
    /**
     * Leaves all state untouched; both true and false are dropped.
     */
    override fun invoke(visible: Boolean) {
    }
}
