/*
 * Callback that opens the more sheet by setting the shared flag that the menu actions reset to
 * false.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.runtime.MutableState

internal class OpenMoreSheetAction(private val moreSheet: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        moreSheet.value = true
    }
}
