/*
 * Callback that closes the AI sheet and sets mode to 1, then asks the view model to translate the
 * article's title, the given plain text and its link. The sheet and mode change even when there is
 * no article.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.runtime.MutableState
import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.screens.article.ArticleAiAssistViewModel

internal class TranslateAction(
    private val current: Article?,
    private val aiSheet: MutableState<Boolean>,
    private val mode: MutableState<Int>,
    private val aiViewModel: ArticleAiAssistViewModel,
    private val plain: String,
) : () -> Unit {
    override operator fun invoke() {
        aiSheet.value = false
        mode.value = 1
        current?.let { aiViewModel.translate(it.title, plain, it.link) }
    }
}
