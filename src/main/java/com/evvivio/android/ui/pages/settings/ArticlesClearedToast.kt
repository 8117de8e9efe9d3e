package com.evvivio.android.ui.pages.settings

import com.evvivio.android.ui.design.HbToastState

/** Formats a cleared-article count into the toast wording. */
internal class ArticlesClearedToast(
    private val toast: HbToastState,
) : (Int) -> Unit {
    /**
     * The count is shown as is, with no special wording for zero.
     */
    override fun invoke(count: Int) {
        toast.show("已清除 $count 篇文章")
    }
}
