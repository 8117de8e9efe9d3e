/*
 * A dispose result that does nothing, for effects with nothing to release.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.runtime.DisposableEffectResult

internal class HbInlinePlayerEffectNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
