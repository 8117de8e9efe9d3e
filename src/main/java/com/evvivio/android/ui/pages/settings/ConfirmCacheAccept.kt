/*
 * Sets the confirmCache flag to true and never clears it, so repeated calls leave it true.
 */
package com.evvivio.android.ui.pages.settings

import androidx.compose.runtime.MutableState

internal class ConfirmCacheAccept(
    private val confirmCache: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmCache.value = true
    }
}
