package com.evvivio.android.ui.screens.article

internal class StreamClosedFinish(
    val model: ArticleAiAssistViewModel,
    val linkMd5: String,
    val generation: Int,
)

/**
 * Closing the stream also finishes it, tagged with this request's generation.
 */
internal fun StreamClosedFinish.run() {
    model.finishStream(linkMd5, generation)
}

/**
 * The close of [StreamingEventListener]'s stream: finishes it for [linkMd5] and [generation].
 */
internal fun handleStreamClosed(viewModel: ArticleAiAssistViewModel, linkMd5: String, generation: Int) {
    StreamClosedFinish(viewModel, linkMd5, generation).run()
}
