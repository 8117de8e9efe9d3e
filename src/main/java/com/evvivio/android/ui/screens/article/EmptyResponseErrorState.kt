/*
 * Sets the view model's state to an empty-body error.
 */
package com.evvivio.android.ui.screens.article

internal class EmptyResponseErrorState(
    val model: ArticleAiAssistViewModel,
)

internal fun EmptyResponseErrorState.run() {
    model._state.value = AiAssistState.Error("空响应体")
}
