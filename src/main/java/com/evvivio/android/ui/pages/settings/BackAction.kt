package com.evvivio.android.ui.pages.settings

import kotlin.jvm.internal.Lambda

/** Back navigation; null-safe so a missing [onBack] no-ops. */
internal class BackAction(
    private val onBack: (() -> Unit)?,
) : () -> Unit, Lambda<Unit>(0) {
    /**
     * Each call forwards to the handler, with no guard against repeated calls.
     */
    override fun invoke() {
        onBack?.invoke()
    }
}
