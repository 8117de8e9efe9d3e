package com.evvivio.android.ui.pages.settings

import com.evvivio.android.ui.design.HbToastState

/** Tells the user how many articles were pruned. */
internal class RetentionResultToast(
    private val toast: HbToastState,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // Zero or negative counts get the no-number wording instead.
        toast.show(if (count > 0) "已清理 $count 篇超期文章" else "已应用，暂无超期文章")
    }
}
