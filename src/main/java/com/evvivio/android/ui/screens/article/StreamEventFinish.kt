package com.evvivio.android.ui.screens.article

internal class StreamEventFinish(
    private val model: ArticleAiAssistViewModel,
    private val linkMd5: String,
    private val generation: Int,
)

/**
 * A finish event ends the stream for this article key and generation.
 */
internal fun StreamEventFinish.run() {
    model.finishStream(linkMd5, generation)
}
