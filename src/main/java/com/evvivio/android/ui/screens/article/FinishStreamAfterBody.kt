package com.evvivio.android.ui.screens.article

internal class FinishStreamAfterBody(
    private val model: ArticleAiAssistViewModel,
    private val linkMd5: String,
    private val generation: Int,
)

/**
 * Completion after the body is read; the generation goes along with the article key.
 */
internal fun FinishStreamAfterBody.run() {
    model.finishStream(linkMd5, generation)
}
