/*
 * Passes this task's link hash and generation on to the view model's finishStream.
 */
package com.evvivio.android.ui.screens.article

internal class FinishStreamAfterClose(
    val model: ArticleAiAssistViewModel,
    val linkMd5: String,
    val generation: Int,
)

internal fun FinishStreamAfterClose.run() {
    model.finishStream(linkMd5, generation)
}
