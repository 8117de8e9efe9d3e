/*
 * Each call inverts the current value, so two calls in a row restore it.
 */
package com.evvivio.android.ui.pages.settings

import androidx.compose.runtime.MutableState

/** Flips [showKey]. */
internal class ShowKeyToggle(
    private val showKey: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKey.value = !showKey.value
    }
}
