/*
 * Runs one AI assist pass for an article. A summary that is not forced first reuses a stored,
 * non-blank summary as a cached success. Otherwise it reads endpoint, model name and key from
 * prefs and starts a streaming request tagged with generation. Exceptions end in an error state.
 */
package com.evvivio.android.ui.screens.article

internal class ArticleAiAssistRunTask(
    val model: ArticleAiAssistViewModel,
    val force: Boolean,
    val task: AiTask,
    val language: LanguageType,
    val title: String,
    val content: String,
    val linkMd5: String,
    val generation: Int,
)

internal suspend fun ArticleAiAssistRunTask.run() {
    try {
        // Reuse a stored summary unless a refresh is forced
        if (!force && task == AiTask.SUMMARIZE) {
            // If the DAO throws or returns blank text, the code falls through to a fresh request
            // instead of failing.
            runCatching { model.articleSummaryDao.contentFor(linkMd5) }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
                model._aiResult.value = it
                model.isAnalysisCompleted = true
                model._state.value = AiAssistState.Success(isCached = true)
                return
            }
        }

        val apiEndpoint = model.prefs.getString("api_endpoint", "https://api.deepseek.com/v1/chat/completions")
            ?: "https://api.deepseek.com/v1/chat/completions"
        val modelName = model.prefs.getString("model_name", "deepseek-chat") ?: "deepseek-chat"
        val apiKey = model.prefs.getString("api_key", "") ?: ""

        val systemPrompt = model.promptFor(task, language)
        val userMessage = "文章标题：$title\n\n文章内容：$content"

        // With no API key, the backend stream is used, and it receives only the content, not the
        // title.
        if (apiKey.isBlank()) {
            model.streamingRequestBackend(linkMd5, "https://backend.example/api/open/ai/summary/stream", systemPrompt, content, generation)
        } else {
            val cleanApiKey = model.cleanApiKey(apiKey)
            model.streamingRequest(
                linkMd5,
                apiEndpoint,
                modelName,
                cleanApiKey,
                systemPrompt,
                userMessage,
                model.maxTokensFor(task),
                generation,
            )
        }
    } catch (e: Exception) {
        model._state.value = AiAssistState.Error("AI助读失败: ${e.message}")
        e.printStackTrace()
    }
}
