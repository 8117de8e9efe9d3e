/*
 * Turns a failing HTTP response into an error showing its status code. It is ignored unless
 * generation matches streamGeneration.
 */
package com.evvivio.android.ui.screens.article

import okhttp3.Response

internal class StreamHttpErrorState(
    val generation: Int,
    val model: ArticleAiAssistViewModel,
    val response: Response,
)

internal fun StreamHttpErrorState.run() {
    if (generation != model.streamGeneration) return
    model.streamActive = false
    model._state.value = AiAssistState.Error("流式请求失败: HTTP ${response.code}")
}
