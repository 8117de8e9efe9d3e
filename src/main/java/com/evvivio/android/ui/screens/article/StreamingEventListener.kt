/*
 * Receives server-sent events from an OkHttp EventSource and feeds streamed content chunks into
 * ArticleAiAssistViewModel for the article keyed by linkMd5. Each listener keeps the generation
 * number it was created with. Data events and failures act only while that number still equals the
 * view model's streamGeneration, so an older stream cannot change current state. Data events are
 * parsed as JSON, updating the chunk count, finish reason and reasoning character total before
 * content text goes to appendChunk. The "[DONE]" marker, closing and failure each hand off to a
 * coroutine in viewModelScope.
 */
package com.evvivio.android.ui.screens.article

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

/**
 * SSE 流式事件监听器
 */
class StreamingEventListener(
    private val generation: Int,
    private val viewModel: ArticleAiAssistViewModel,
    private val linkMd5: String
) : EventSourceListener() {

    override fun onOpen(eventSource: EventSource, response: Response) {
        super.onOpen(eventSource, response)
        println("[AI.Stream] onOpen -> code=${response.code}")
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        super.onEvent(eventSource, id, type, data)

        // 确保是当前的流事件
        if (generation != viewModel.streamGeneration) return

        // "[DONE]" is the end-of-stream marker, not JSON, so it is caught before JSONObject would
        // throw on it.
        if (data == "[DONE]") {
            viewModel.viewModelScope.launch {
                handleStreamDone(viewModel, linkMd5, generation)
            }
            return
        }

        try {
            // The counter goes up before parsing, so chunks that later fail to parse or carry no
            // content still count.
            viewModel.streamChunkCount++
            println("[AI.Stream] onEvent -> length=${data.length}")

            // 记录前3条原始 JSON
            if (viewModel.streamChunkCount <= 3) {
                println("[AI.Stream] raw#${viewModel.streamChunkCount} -> ${data.take(500)}")
            }

            val json = JSONObject(data)
            val choices = json.optJSONArray("choices")

            if (choices == null) {
                println("[AI.Stream] 分片里没有 choices，顶层字段=${json.keys().asSequence().toList()}")
                return
            }

            // Only the first choice is read. An empty array or a non-object first entry ends this
            // event silently.
            if (choices.length() <= 0) return

            val choice = choices.optJSONObject(0) ?: return

            val finishReason = choice.optString("finish_reason", "")
            // optString gives the text "null" for a JSON null finish_reason, hence the extra
            // comparison. Each later non-blank value overwrites lastFinishReason.
            if (finishReason.isNotBlank() && finishReason != "null") {
                viewModel.lastFinishReason = finishReason
                println("[AI.Stream] finish_reason=$finishReason, chunks=${viewModel.streamChunkCount}")
            }

            val delta = choice.optJSONObject("delta") ?: return

            // 统计 delta 里 reasoning_content（thinking）的字符数
            if (viewModel.streamChunkCount <= 3) {
                println("[AI.Stream] delta字段=${delta.keys().asSequence().toList()}")
            }
            val reasoningNow = delta.optString("reasoning_content", "")
            if (reasoningNow.isNotEmpty() && reasoningNow != "null") {
                viewModel.streamReasoningChars += reasoningNow.length
            }

            // content 为 JSON null 时跳过；optString 对 null 值会返回 "null" 字符串
            if (delta.isNull("content")) return

            val contentChunk = delta.optString("content")
            if (contentChunk.isEmpty()) return

            viewModel.appendChunk(linkMd5, contentChunk)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClosed(eventSource: EventSource) {
        super.onClosed(eventSource)
        println("[AI.Stream] onClosed")
        // The generation is not checked here but passed on to handleStreamClosed.
        viewModel.viewModelScope.launch {
            handleStreamClosed(viewModel, linkMd5, generation)
        }
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        super.onFailure(eventSource, t, response)
        println("[AI.Stream] onFailure -> error=${t?.message}, code=${response?.code}")
        t?.printStackTrace()

        viewModel.viewModelScope.launch {
            if (generation != viewModel.streamGeneration) return@launch
            // A failure of the current stream clears streamActive and sets an Error state with the
            // throwable's message, or the fallback text when there is none.
            viewModel.streamActive = false

            val errorMsg = t?.message ?: "未知错误"
            viewModel._state.value = AiAssistState.Error("流式请求失败: $errorMsg")
        }
    }
}
