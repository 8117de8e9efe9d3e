/*
 * Callback that closes the more sheet and, when an article is present, passes its link and the
 * Context to openInBrowser. A null article only closes the sheet.
 */
package com.evvivio.android.ui.pages.article

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.model.Article

internal class OpenInBrowserAction(
    private val current: Article?,
    private val moreSheet: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override operator fun invoke() {
        moreSheet.value = false
        current?.let { openInBrowser(context, it.link) }
    }
}
