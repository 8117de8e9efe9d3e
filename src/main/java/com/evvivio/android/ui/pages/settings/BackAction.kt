package com.evvivio.android.ui.pages.settings

/** Back navigation; null-safe so a missing [onBack] no-ops. */
internal class BackAction(
    private val onBack: (() -> Unit)?,
) : () -> Unit {
    /**
     * Each call forwards to the handler, with no guard against repeated calls.
     */
    override fun invoke() {
        onBack?.invoke()
    }
}
