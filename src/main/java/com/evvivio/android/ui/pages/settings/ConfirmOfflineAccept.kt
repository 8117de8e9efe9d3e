package com.evvivio.android.ui.pages.settings

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConfirmOfflineAccept(
    private val confirmOffline: MutableState<Boolean>,
) : () -> Unit, Lambda<Unit>(0) {
    /**
     * Only ever sets true. Nothing here resets the flag to false.
     */
    override fun invoke() {
        confirmOffline.value = true
    }
}
