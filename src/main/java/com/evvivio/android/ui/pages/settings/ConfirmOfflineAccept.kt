/*
 * Sets the confirmOffline flag to true and never clears it, so repeated calls leave it true.
 */
package com.evvivio.android.ui.pages.settings

import androidx.compose.runtime.MutableState

internal class ConfirmOfflineAccept(
    private val confirmOffline: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmOffline.value = true
    }
}
