package com.evvivio.android.ui.screens.article

internal class StreamClosedFinish(
    private val model: ArticleAiAssistViewModel,
    private val linkMd5: String,
    private val generation: Int,
)

/**
 * Closing the stream also finishes it, tagged with this request's generation.
 */
internal fun StreamClosedFinish.run() {
    model.finishStream(linkMd5, generation)
}
