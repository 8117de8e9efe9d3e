package com.evvivio.android.ui.screens.article

internal class StreamEventFinish(
    val model: ArticleAiAssistViewModel,
    val linkMd5: String,
    val generation: Int,
)

/**
 * A finish event ends the stream for this article key and generation.
 */
internal fun StreamEventFinish.run() {
    model.finishStream(linkMd5, generation)
}

/**
 * The "[DONE]" event of [StreamingEventListener]: finishes the stream of [linkMd5] for
 * [generation].
 */
internal fun handleStreamDone(viewModel: ArticleAiAssistViewModel, linkMd5: String, generation: Int) {
    StreamEventFinish(viewModel, linkMd5, generation).run()
}
