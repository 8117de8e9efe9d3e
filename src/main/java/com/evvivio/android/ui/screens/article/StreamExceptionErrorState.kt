/*
 * Reports a failed stream as an error only when generation is current, so older runs leave state
 * untouched.
 */
package com.evvivio.android.ui.screens.article

internal class StreamExceptionErrorState(
    val generation: Int,
    val model: ArticleAiAssistViewModel,
    val e: Exception,
)

internal fun StreamExceptionErrorState.run() {
    if (generation != model.streamGeneration) return
    model.streamActive = false
    model._state.value = AiAssistState.Error("流式请求失败: ${e.message}")
}
