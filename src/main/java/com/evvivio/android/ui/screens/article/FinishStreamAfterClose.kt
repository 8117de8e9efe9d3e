package com.evvivio.android.ui.screens.article

internal class FinishStreamAfterClose(
    private val model: ArticleAiAssistViewModel,
    private val linkMd5: String,
    private val generation: Int,
)

/**
 * Completion after close, passing the same article key and generation.
 */
internal fun FinishStreamAfterClose.run() {
    model.finishStream(linkMd5, generation)
}
