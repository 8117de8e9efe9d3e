package com.evvivio.android.ui.pages.settings

import com.evvivio.android.ui.design.HbToastState

/* ---- Toast relays ---- */

/** Formats a cleared-bytes count into the toast wording. */
internal class CacheClearedToast(
    private val toast: HbToastState,
) : (Long) -> Unit {
    /**
     * The raw byte count goes through formatBytes, which decides how it is worded.
     */
    override fun invoke(bytes: Long) {
        toast.show("已清除 ${formatBytes(bytes)} 图片缓存")
    }
}
