/*
 * Callback that closes the more sheet and shows a toast pointing to the appearance settings,
 * without changing any setting itself.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.runtime.MutableState
import com.evvivio.android.ui.design.HbToastState

internal class FontSizeHintAction(
    private val toast: HbToastState,
    private val moreSheet: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        moreSheet.value = false
        toast.show("可在「设置 → 外观」调整正文字号")
    }
}
