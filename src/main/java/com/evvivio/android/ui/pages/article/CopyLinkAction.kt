/*
 * Callback that closes the more sheet and, only when an article is present, copies its link and
 * shows a confirmation toast. With a null article it just closes the sheet.
 */
package com.evvivio.android.ui.pages.article

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.design.HbToastState

internal class CopyLinkAction(
    private val current: Article?,
    private val moreSheet: MutableState<Boolean>,
    private val context: Context,
    private val toast: HbToastState,
) : () -> Unit {
    override operator fun invoke() {
        moreSheet.value = false
        current?.let {
            copyLink(context, it.link)
            toast.show("链接已复制")
        }
    }
}
