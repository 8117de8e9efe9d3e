/*
 * Callback that closes the more sheet and shows a report-submitted toast. The code here only
 * updates UI state.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.runtime.MutableState
import com.evvivio.android.ui.design.HbToastState

internal class ReportSubmittedAction(
    private val toast: HbToastState,
    private val moreSheet: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        moreSheet.value = false
        toast.show("已提交举报")
    }
}
