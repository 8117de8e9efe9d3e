package com.evvivio.android.ui.pages.settings

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/** Flips [showKey]. */
internal class ShowKeyToggle(
    private val showKey: MutableState<Boolean>,
) : () -> Unit, Lambda<Unit>(0) {
    override fun invoke() {
        // Reads then negates the current value, so two calls restore the original.
        showKey.value = !showKey.value
    }
}
