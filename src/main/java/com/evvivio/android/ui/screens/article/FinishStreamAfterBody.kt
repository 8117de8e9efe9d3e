/*
 * Passes the stored link hash and generation to the view model's finishStream.
 */
package com.evvivio.android.ui.screens.article

internal class FinishStreamAfterBody(
    val model: ArticleAiAssistViewModel,
    val linkMd5: String,
    val generation: Int,
)

internal fun FinishStreamAfterBody.run() {
    model.finishStream(linkMd5, generation)
}
