/*
 * Runs AI summarize and translate tasks for an article and streams the answer into two StateFlows
 * the UI observes: state for the phase and aiResult for the text so far. A request starts in
 * runTask, which keys the article by the MD5 of its link and serves a complete, unexpired cache
 * entry when one exists. Otherwise it streams either directly from a chat-completions endpoint
 * through an OkHttp EventSource, or from a backend proxy whose body is read line by line on the IO
 * dispatcher. Both paths feed appendChunk, which buffers text and throttles UI and cache writes,
 * and both end in finishStream. A generation counter, bumped on every new request and on cancel,
 * lets late events from an abandoned stream be dropped.
 */
package com.evvivio.android.ui.screens.article

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.local.dao.ArticleSummaryDao
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.utils.LocaleHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Hilt injects the application context, which is used for SharedPreferences and the saved locale.
 * It also injects the auth repository, which supplies the AI config and the access token for
 * backend calls.
 */
@HiltViewModel
class ArticleAiAssistViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authRepository: AuthRepository,
    internal val articleSummaryDao: ArticleSummaryDao
) : ViewModel() {
    
    /**
     * Starts at Initial. runTask moves it to Loading, and a cache hit or finishStream moves it to
     * Success. Request failures and the already-in-target-language check move it to Error, and
     * cancelAiRequest and resetState return it to Initial.
     */
    internal val _state = MutableStateFlow<AiAssistState>(AiAssistState.Initial)
    val state: StateFlow<AiAssistState> = _state.asStateFlow()
    
    /**
     * During streaming this lags the buffer by at most one flush interval, and flushStream brings
     * it level at the end of a stream or on cancel.
     */
    internal val _aiResult = MutableStateFlow<String>("")
    val aiResult: StateFlow<String> = _aiResult.asStateFlow()
    
    // 语言切换功能
    private val _language = MutableStateFlow(
        if (LocaleHelper.getLanguage(context) == "en") {
            LanguageType.ENGLISH
        } else {
            // Any saved language other than "en" starts the screen in Chinese.
            LanguageType.CHINESE
        }
    )
    /**
     * runTask reads this once per request for the prompt. saveToCache and loadFromCache read it
     * when they run, because it forms part of the cache key.
     */
    val language: StateFlow<LanguageType> = _language.asStateFlow()

    // 当前 AI 任务（摘要 / 翻译）
    private val _task = MutableStateFlow(AiTask.SUMMARIZE)
    /**
     * runTask sets this before the cache check, so the cache helpers always key entries by the
     * task of the latest request.
     */
    val task: StateFlow<AiTask> = _task.asStateFlow()

    /**
     * Only one of these two is set per request, depending on whether the direct or the backend
     * path ran. Cancellation calls cancel on both without checking which one is live.
     */
    private var currentEventSource: EventSource? = null
    private var currentBackendCall: Call? = null
    /**
     * Keeps finishStream from running twice for one request, since both the [DONE] marker and the
     * closing event reach it. A cache hit and the already-translated check also set it.
     */
    var isAnalysisCompleted = false
        internal set
    
    /**
     * Holds the locally saved endpoint, model name and API key that runTask reads to decide
     * between a direct call and the backend.
     */
    internal val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    
    // 缓存相关
    private val cachePrefs by lazy { context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE) }
    /**
     * Compared in runTask so that a repeated tap on the same article and task does not restart a
     * stream that is still running.
     */
    private var currentArticleId: String? = null

    // 增加日志级别的 OkHttp 客户端
    private val debugClient = OkHttpClient.Builder().apply {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // 日志中不输出密钥
        logging.redactHeader("Authorization")
        addInterceptor(logging)
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
    }.build()

    /**
     * Both streaming paths use this client, so a slow model can pause between tokens without the
     * connection timing out.
     */
    private val streamingClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // SSE 流是长连接，不设读超时
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * These three are reset for each request and only feed the empty-result log and error in
     * finishStream. The reasoning count chooses which of the two error texts is shown.
     */
    internal var streamChunkCount = 0
    internal var streamReasoningChars = 0
    internal var lastFinishReason: String? = null
    // 流式结果缓冲：高频增量写进 StringBuilder，约 50ms 才刷一次 UI，用缓存文件刷新兜底
    private val streamBuffer = StringBuilder()
    /**
     * Epoch-millisecond times of the last UI push and the last cache write. Resetting them to zero
     * makes the first chunk of a new stream flush and cache at once.
     */
    private var lastFlushAt = 0L
    private var lastCacheAt = 0L
    // 是否有流正在进行：同一任务进行中时，重复点击不会打断它
    internal var streamActive = false
    // 重试/重进时旧连接的收尾事件,用代号识别并丢弃
    internal var streamGeneration = 0

    /**
     * 运行摘要任务：命中缓存则直接回显，否则发起流式请求。
     */
    fun summarize(title: String, content: String, link: String, force: Boolean = false) {
        runTask(AiTask.SUMMARIZE, title, content, link, force)
    }

    /**
     * Works like summarize but uses the translation prompt and the larger token limit. force skips
     * both the active-stream guard and the cache lookup.
     */
    fun translate(title: String, content: String, link: String, force: Boolean = false) {
        runTask(AiTask.TRANSLATE, title, content, link, force)
    }

    private fun runTask(task: AiTask, title: String, content: String, link: String, force: Boolean) {
        // The same link always gives the same hash, so one value serves both the active-stream
        // guard and the cache key.
        val articleId = calculateMd5(link)

        // 同一任务正在流式传输：保护它不被重复点击打断
        if (!force && task == _task.value && articleId == currentArticleId && streamActive) return

        // 抢占式取消旧连接，并用代号废掉它晚到的收尾事件
        streamActive = false
        // Pre-increment makes generation the new value. This request's listeners compare against
        // it, so any later runTask or cancelAiRequest silences them.
        val generation = ++streamGeneration
        currentEventSource?.cancel()
        currentBackendCall?.cancel()
        // Task and article id are set before the cache check because checkCacheAndLoad builds its
        // key from _task.
        _task.value = task
        currentArticleId = articleId

        // 缓存检查（已带任务/语言到缓存键上）
        if (!force && checkCacheAndLoad(articleId)) {
            return
        }

        // 网络请求
        isAnalysisCompleted = false
        streamChunkCount = 0
        streamReasoningChars = 0
        lastFinishReason = null
        resetStreamBuffer()
        _aiResult.value = ""
        _state.value = AiAssistState.Loading
        streamActive = true

        // 抓取时的语言快照：请求途中切换语言也不能让结果串语言
        val lang = _language.value

        // 文章本身已是目标语言时，翻译没有意义，也没必要嚼 token
        if (task == AiTask.TRANSLATE && isAlreadyTargetLanguage(content, lang)) {
            // Marking the run completed and inactive lets a later tap start a new run instead of
            // being blocked by the active-stream guard. The message is written in the chosen
            // language.
            isAnalysisCompleted = true
            streamActive = false
            _state.value = AiAssistState.Error(
                if (lang == LanguageType.ENGLISH) "This article is already in English."
                else "这篇文章已经是中文，不需要翻译。"
            )
            return
        }

        // The endpoint choice below has three outcomes. It uses a proxy endpoint from the account
        // config, or a direct call with the locally saved endpoint, model and key, or the built-in
        // backend when local settings are incomplete or anything in this block throws.
        viewModelScope.launch {
            // 获取 API 配置
            try {
                val aiConfig = authRepository.getCurrentAiConfig()
                
                val endpoint: String
                
                // Both conditions must hold. If useBackendProxy is set but no endpoint resolves,
                // the local settings are tried instead.
                if (aiConfig?.useBackendProxy == true && aiConfig.getActualApiEndpoint() != null) {
                    endpoint = aiConfig.getActualApiEndpoint()!!
                    
                    // 后端流式请求（AI 调用由后端代理完成）
                    val htmlContent = buildString {
                        // A blank title adds no empty heading, so the backend receives only the
                        // article HTML.
                        if (title.isNotBlank()) {
                            append("<h1>$title</h1>")
                        }
                        append(content)
                    }
                    streamingRequestBackend(
                        articleId,
                        endpoint,
                        promptFor(task, lang),
                        htmlContent,
                        generation
                    )
                } else {
                    // 检查本地配置
                    val localEndpoint = prefs.getString(API_ENDPOINT_KEY, null) ?: DEFAULT_API_ENDPOINT
                    val localModel = prefs.getString(MODEL_NAME_KEY, null) ?: DEFAULT_MODEL_NAME
                    // Removes all whitespace and every character in the Unicode "Other" category,
                    // which covers control and format marks. A key pasted with a line break or
                    // invisible mark then still forms a single-line Authorization header. A
                    // missing key becomes empty.
                    val localApiKey = prefs.getString(API_KEY_KEY, "")?.let { key -> 
                        // 更严格的清理逻辑，移除所有可见和不可见字符
                        key.replace(Regex("\\s"), "")
                            .replace("[\\p{C}]".toRegex(), "") 
                            .trim()
                    } ?: ""
                    
                    // An unsaved endpoint falls back to the default, so usually a missing key is
                    // what routes the request to the backend. On this path the title is wrapped in
                    // a heading even when blank.
                    if (localEndpoint.isBlank() || localApiKey.isBlank()) {
                        // 没有配置，使用后端代理
                        endpoint = "https://backend.example/api/ai/summarize"
                        
                        // 后端流式请求（AI 调用由后端代理完成）
                        streamingRequestBackend(
                        articleId,
                        endpoint,
                        promptFor(task, lang),
                        "<h1>$title</h1>$content",
                        generation
                    )
                    } else {
                        // 使用本地配置
                        streamingRequest(
                        articleId,
                        localEndpoint,
                        localModel,
                        localApiKey,
                        promptFor(task, lang),
                        "<h1>$title</h1>$content",
                        maxTokensFor(task),
                        generation
                    )
                    }
                }
            } catch (e: Exception) {
                // 网络错误，使用后端代理
                val endpoint = "https://backend.example/api/ai/summarize"
                
                // 后端流式请求（AI 调用由后端代理完成）
                val htmlContent = buildString {
                    if (title.isNotBlank()) {
                        append("<h1>$title</h1>")
                    }
                    append(content)
                }
                // Reached when the config lookup or the branch setup above throws. It retries
                // through the built-in backend with the same prompt and the same generation, so a
                // cancel made in the meantime still silences it.
                streamingRequestBackend(
                    articleId,
                    endpoint,
                    promptFor(task, lang),
                    htmlContent,
                    generation
                )
            }
        }
    }

    /**
     * Sends a chat-completions body with the prompt as the system message and the article as the
     * user message, then reads the reply as server-sent events. Each event's
     * choices[0].delta.content goes to appendChunk, while reasoning_content is only counted. The
     * stream ends in finishStream on [DONE] or close, or in Error on failure. Events are ignored
     * once generation is stale.
     */
    internal fun streamingRequest(
        linkMd5: String,
        apiEndpoint: String,
        modelName: String,
        apiKey: String,
        prompt: String,
        articleContent: String,
        maxTokens: Int,
        generation: Int
    ) {
        // 构建请求
        try {
            val systemMsg = JSONObject().apply {
                put("role", "system")
                put("content", prompt)
            }
            val userMsg = JSONObject().apply {
                put("role", "user")
                put("content", articleContent)
            }
            val messages = JSONArray().apply {
                put(systemMsg)
                put(userMsg)
            }
            val jsonBody = JSONObject().apply {
                // The model name is trimmed here and in the log line, while the API key was
                // already cleaned in runTask.
                put("model", modelName.trim())
                put("messages", messages)
                put("stream", true)
                // 2048 for a summary and 4096 for a translation, taken from maxTokensFor.
                put("max_tokens", maxTokens)
                // DeepSeek 端点或模型：关闭思考模式，避免 max_tokens 全耗在思考上导致正文为空
                if (apiEndpoint.contains("deepseek", ignoreCase = true) ||
                    modelName.contains("deepseek", ignoreCase = true)
                ) {
                    put("thinking", JSONObject().apply { put("type", "disabled") })
                }
            }.toString()

            println("[AI.Stream] request -> endpoint=${apiEndpoint.trim()}, model=${modelName.trim()}, stream=true")

            val request = Request.Builder()
                .url(apiEndpoint.trim())
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $apiKey")
                .post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()

            // A new factory is built on the streaming client for each request, so events use the
            // client's no-read-timeout setting.
            val factory = EventSources.createFactory(streamingClient)
            // 流式请求监听器
            val listener = object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // Events from a superseded request are dropped before they can touch the
                    // shared buffer or counters.
                    if (generation != streamGeneration) return
                    // finishStream runs again from onClosed after this, and isAnalysisCompleted
                    // makes that second call return early.
                    if (data.trim() == "[DONE]") {
                        finishStream(linkMd5, generation)
                        return
                    }
                    try {
                        // An event with no first choice is skipped without being counted as a
                        // chunk.
                        val choice = JSONObject(data).optJSONArray("choices")?.optJSONObject(0) ?: return
                        streamChunkCount++
                        if (!choice.isNull("finish_reason")) {
                            // Only a non-null finish_reason is recorded, so the last real value
                            // survives the following chunks.
                            lastFinishReason = choice.optString("finish_reason")
                        }
                        val delta = choice.optJSONObject("delta") ?: return
                        if (!delta.isNull("reasoning_content")) {
                            streamReasoningChars += delta.optString("reasoning_content").length
                        }
                        if (!delta.isNull("content")) {
                            val text = delta.optString("content")
                            // Empty content deltas are skipped so they do not trigger a flush of
                            // unchanged text.
                            if (text.isNotEmpty()) {
                                appendChunk(linkMd5, text)
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed event is only logged, and the stream goes on with the next
                        // one.
                        e.printStackTrace()
                    }
                }

                override fun onClosed(eventSource: EventSource) {
                    // No generation check is needed here because finishStream performs its own.
                    finishStream(linkMd5, generation)
                }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    if (generation != streamGeneration) return
                    streamActive = false
                    // The message shows the exception text, or the HTTP status code when there is
                    // none. Text already received stays in aiResult.
                    _state.value = AiAssistState.Error("请求失败: ${t?.message ?: response?.code}")
                }
            }
            // Kept so that runTask, cancelAiRequest and onCleared can close this stream.
            currentEventSource = factory.newEventSource(request, listener)
        } catch (e: Exception) {
            // Reached when the URL or body cannot be built. The state stays Error, and no stream
            // is opened.
            _state.value = AiAssistState.Error("构建请求失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Finalizes one request at most once by flushing the buffer and checking the text. If the text
     * is blank, it reports an error whose hint depends on whether reasoning arrived. Otherwise it
     * caches the text as completed and publishes Success.
     */
    internal fun finishStream(linkMd5: String, generation: Int) {
        if (generation != streamGeneration) return  // 收尾事件属于已取消的旧请求
        if (isAnalysisCompleted) return
        isAnalysisCompleted = true
        streamActive = false
        // 最后一批增量可能还在缓冲里，先刷到屏幕
        val finalContent = flushStream()
        if (finalContent.isBlank()) {
            println("[AI.Stream] 空结果 -> chunks=$streamChunkCount, reasoningChars=$streamReasoningChars, finish_reason=$lastFinishReason")
            _state.value = AiAssistState.Error(
                if (streamReasoningChars > 0)
                    "模型把输出全用在思考上了（已思考 ${streamReasoningChars} 字，没有正文），请关闭思考模式，或换用非思考模型"
                else
                    "模型没有返回内容，请检查接口地址、模型名与密钥，或稍后重试"
            )
            return
        }
        // Only this write stores isCompleted as true. Only a stream that reached its end can
        // therefore be served later by checkCacheAndLoad.
        saveToCache(linkMd5, finalContent, true)
        _state.value = AiAssistState.Success()
    }

    /**
     * Buffers one piece of streamed text, publishes a copy at most every 50 ms and writes a
     * partial cache entry at most every 500 ms. After a reset, a chunk at t=1000 flushes and
     * caches, one at t=1030 is only buffered, and one at t=1060 flushes without caching. The next
     * cache write waits for a flush at t=1500 or later.
     */
    internal fun appendChunk(linkMd5: String, content: String) {
        val now = System.currentTimeMillis()
        // 增量只落进缓冲；回调在 OkHttp 的 IO 线程上，锁不交给主线程
        val snapshot: String? = synchronized(streamBuffer) {
            streamBuffer.append(content)
            // 约 50ms（~20fps）才推 UI，高频增量不再各自触发一次重组
            if (now - lastFlushAt >= STREAM_FLUSH_INTERVAL_MS) {
                lastFlushAt = now
                streamBuffer.toString()
            } else null
        }
        if (snapshot == null) return
        // The snapshot is taken inside the lock but published outside it, so the StateFlow update
        // never runs while holding the buffer lock.
        _aiResult.value = snapshot
        // 同样节流缓存写入：每个 token 写一次文件是磁盘淹没
        if (now - lastCacheAt >= STREAM_CACHE_INTERVAL_MS) {
            lastCacheAt = now
            // Partial saves are marked incomplete, so an interrupted stream is never served as a
            // cache hit.
            saveToCache(linkMd5, snapshot, false)
        }
    }

    /** 把缓冲里的内容立刻刷到 UI（流收尾、取消时用） */
    private fun flushStream(): String {
        // Text buffered since the last throttled flush reaches the UI only through this call. The
        // comparison skips a redundant emission when nothing new arrived.
        val snapshot = synchronized(streamBuffer) { streamBuffer.toString() }
        if (_aiResult.value != snapshot) _aiResult.value = snapshot
        return snapshot
    }

    private fun resetStreamBuffer() {
        synchronized(streamBuffer) {
            // The timestamps are cleared under the same lock as the buffer, so an in-flight
            // appendChunk cannot flush against stale times.
            streamBuffer.setLength(0)
            lastFlushAt = 0L
            lastCacheAt = 0L
        }
    }

    /**
     * Applied only to backend payloads. When a payload begins with a surrogate character or one of
     * the listed symbols, and the buffered text does not already end in a newline, a newline is
     * prepended. For example, buffered text ending in "done." followed by a payload starting with
     * a listed symbol becomes "done.\n" plus the payload.
     */
    private fun ensureEmojiLineBreak(content: String): String {
        if (content.isEmpty()) return content
        val isEmojiStart = content.first().isSurrogate() || content.startsWith("✨") || content.startsWith("🌏") ||
            content.startsWith("📚") || content.startsWith("🌈") || content.startsWith("🚀") ||
            content.startsWith("🧠") || content.startsWith("💫") || content.startsWith("🔍") ||
            content.startsWith("💡") || content.startsWith("🎯") || content.startsWith("🎨") ||
            content.startsWith("🔧") || content.startsWith("💬") || content.startsWith("📱") ||
            content.startsWith("🌟")
        if (isEmojiStart) {
            return synchronized(streamBuffer) {
                if (streamBuffer.isNotEmpty() && streamBuffer.last() != '\n') "\n$content" else content
            }
        }
        return content
    }
    
    // 后端流式请求
    internal fun streamingRequestBackend(
        linkMd5: String,
        backendUrl: String,
        prompt: String,
        htmlContent: String,
        generation: Int
    ) {
        // Sends only the HTML and the prompt, so the model, key and token limit are left to the
        // server. The access token is fetched in a coroutine before sending and is attached only
        // when non-empty.
        try {
            val jsonBody = JSONObject().apply {
                put("htmlContent", htmlContent)
                put("prompt", prompt)
            }.toString()

            println("[AI.BackendStream] request -> endpoint=${backendUrl.trim()}")

            val requestBuilder = Request.Builder()
                .url(backendUrl.trim())
                .header("Content-Type", "application/json")
                .post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))

            // 发送请求（注入 access token）
            viewModelScope.launch {
                val response = authRepository.getCurrentUser()
                // A cancel or a newer request while the token was read leaves this one unsent.
                if (generation != streamGeneration) return@launch
                val token = response?.accessToken
                val request = if (!token.isNullOrEmpty()) {
                    requestBuilder.header("Authorization", "Bearer $token").build()
                } else {
                    requestBuilder.build()
                }

                println("[AI.BackendStream] send withAuth=${!token.isNullOrEmpty()}")
                startBackendHttpStream(linkMd5, request, generation)
            }
        } catch (e: Exception) {
            _state.value = AiAssistState.Error("构建请求失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Executes the call on the IO dispatcher and reads the body one line at a time as server-sent
     * events. State changes switch to Main, while appendChunk runs on the IO thread and relies on
     * its buffer lock. The call is stored before it executes, so a cancel can abort a blocked
     * read, which then surfaces in the catch block.
     */
    private fun startBackendHttpStream(
        linkMd5: String,
        request: Request,
        generation: Int
    ) {
        try {
            println("[AI.BackendStream] start HTTP stream")

            // 流式请求用无读超时的客户端
            val call = streamingClient.newCall(request)
            currentBackendCall = call
            viewModelScope.launch(Dispatchers.IO) {
                var response: Response? = null
                try {
                    response = call.execute()
                    // A non-2xx status ends the request with Error before any body is read. It is
                    // only reported if this request is still current.
                    if (!response.isSuccessful) {
                        println("[AI.BackendStream] response not successful code=${response.code}")
                        withContext(Dispatchers.Main) {
                            if (generation == streamGeneration) {
                                streamActive = false
                                _state.value = AiAssistState.Error("请求失败: HTTP ${response.code}")
                            }
                        }
                        return@launch
                    }

                    val source = response.body?.source()
                    if (source == null) {
                        withContext(Dispatchers.Main) {
                            _state.value = AiAssistState.Error("响应内容为空")
                        }
                        return@launch
                    }

                    while (true) {
                        // A cancelled or replaced stream stops here, so its buffered lines never
                        // reach the newer result.
                        if (generation != streamGeneration) break
                        // A null line ends the loop once the source is exhausted.
                        val line = source.readUtf8Line() ?: if (source.exhausted()) break else continue
                        // Blank lines separate events and carry no text.
                        if (line.isBlank()) continue
                        // 兼容 data: 与 data: json 两种写法
                        if (line.startsWith("data:")) {
                            // The payload is appended as raw text, not parsed as JSON. Lines with
                            // other field names, such as event: or id:, are ignored.
                            val payload = line.removePrefix("data:").trimStart()
                            if (payload == "[DONE]") {
                                withContext(Dispatchers.Main) {
                                    finishStream(linkMd5, generation)
                                }
                                // The loop stops right after [DONE]. The finishStream call after
                                // the loop is then a no-op because isAnalysisCompleted is already
                                // true.
                                break
                            }
                            if (payload.isNotEmpty()) {
                                val normalized = ensureEmojiLineBreak(payload)
                                appendChunk(linkMd5, normalized)
                            }
                        }
                    }

                    // 流结束后收尾
                    withContext(Dispatchers.Main) {
                        // Also reached after a stale-generation break. finishStream's generation
                        // check makes that call a no-op, so an abandoned stream never caches its
                        // text.
                        finishStream(linkMd5, generation)
                    }
                } catch (error: Exception) {
                    println("[AI.BackendStream] exception: ${error.message}")
                    withContext(Dispatchers.Main) {
                        if (generation == streamGeneration) {
                            streamActive = false
                            // cancelAiRequest bumps the generation before cancelling the call. The
                            // exception from the aborted read is therefore dropped here instead of
                            // replacing Initial with Error.
                            _state.value = AiAssistState.Error("请求失败: ${error.message}")
                        }
                    }
                } finally {
                    // Closing the response releases its connection on every exit path, including
                    // the early returns.
                    response?.close()
                }
            }
        } catch (e: Exception) {
            _state.value = AiAssistState.Error("构建请求失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    // 页面离开时关掉仍在进行的流
    override fun onCleared() {
        // Coroutine cancellation alone does not stop a thread blocked in execute or readUtf8Line.
        // Cancelling the calls themselves ends those reads.
        currentEventSource?.cancel()
        currentBackendCall?.cancel()
    }

    // 取消流式请求
    fun cancelAiRequest() {
        streamActive = false
        // Bumping the generation first makes every late event or exception from the cancelled
        // stream fall through its stale check.
        streamGeneration++
        currentEventSource?.cancel()
        currentBackendCall?.cancel()
        flushStream()  // 取消前把已收到的部分刷到 UI
        // The partial text stays visible, but nothing is cached as completed, so the next runTask
        // streams again.
        _state.value = AiAssistState.Initial
    }
    
    // 重置状态
    fun resetState() {
        _state.value = AiAssistState.Initial
        resetStreamBuffer()
        _aiResult.value = ""
        isAnalysisCompleted = false
        // Clearing the article id means the next runTask never matches the active-stream guard.
        currentArticleId = null
    }
    
    // API配置相关
    internal fun cleanApiKey(apiKey: String): String {
        // Removes surrounding whitespace and every newline, carriage return, tab and plain space.
        // This is narrower than the cleanup in runTask, which also drops other whitespace and
        // control characters.
        return apiKey.trim()
            .replace("\n", "")
            .replace("\r", "")
            .replace("\t", "")
            .replace(" ", "")
    }
    
    /**
     * Returns the 32-character lowercase hex MD5 of the link's UTF-8 bytes. If MD5 is unavailable,
     * it falls back to the decimal String.hashCode, which gives a key of a different form.
     */
    private fun calculateMd5(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            input.hashCode().toString()
        }
    }
    
    // 提示词与缓存相关方法
    internal fun promptFor(task: AiTask, language: LanguageType): String = when (task) {
        AiTask.SUMMARIZE -> if (language == LanguageType.ENGLISH) SUMMARIZE_PROMPT_EN else SUMMARIZE_PROMPT_ZH
        AiTask.TRANSLATE -> if (language == LanguageType.ENGLISH) TRANSLATE_PROMPT_EN else TRANSLATE_PROMPT_ZH
    }

    // 翻译输出较长，上限高于摘要
    internal fun maxTokensFor(task: AiTask): Int =
        if (task == AiTask.TRANSLATE) 4096 else 2048

    /**
     * 按前 800 字中 CJK 字符的占比，判断文章是否已是目标语言
     */
    private fun isAlreadyTargetLanguage(content: String, language: LanguageType): Boolean {
        // Measures the share of CJK ideographs among the first 800 characters, with spaces and
        // HTML tags counted in the total. With 300 ideographs in 800 characters the share is
        // 0.375, above 0.35, so Chinese counts as already done. With 30 ideographs the share is
        // 0.0375, below 0.05, so English counts as done. A share between 0.05 and 0.35 is treated
        // as needing translation in either direction.
        val probe = content.take(800)
        if (probe.isBlank()) return false
        val cjk = probe.count { it.code in 0x4E00..0x9FFF }.toFloat() / probe.length
        return if (language == LanguageType.ENGLISH) cjk < 0.05f else cjk > 0.35f
    }

    /**
     * Gives one entry per article, task and language, for example "<hash>-TRANSLATE-ENGLISH", so a
     * summary never overwrites a translation.
     */
    private fun cacheKey(linkMd5: String, task: AiTask, language: LanguageType) =
        "$linkMd5-${task.name}-${language.name}"

    private fun saveToCache(linkMd5: String, content: String, isCompleted: Boolean) {
        try {
            val key = cacheKey(linkMd5, _task.value, _language.value)
            val cacheData = JSONObject().apply {
                put("content", content)
                put("isCompleted", isCompleted)
                put("timestamp", System.currentTimeMillis())
                put("language", _language.value.name)
            }
            // The edit extension applies asynchronously by default, so writes from the streaming
            // thread do not wait for disk.
            cachePrefs.edit { putString(key, cacheData.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Any missing field, unparsable JSON or unknown language name throws and is reported as no
     * cache.
     */
    private fun loadFromCache(linkMd5: String): AiResultCache? {
        return try {
            val key = cacheKey(linkMd5, _task.value, _language.value)
            val cacheJson = cachePrefs.getString(key, null) ?: return null
            val cacheData = JSONObject(cacheJson)
            val content = cacheData.getString("content")
            val isCompleted = cacheData.getBoolean("isCompleted")
            val timestamp = cacheData.getLong("timestamp")
            val languageStr = cacheData.getString("language")
            val language = LanguageType.valueOf(languageStr)

            // 检查缓存是否过期
            if (System.currentTimeMillis() - timestamp > CACHE_EXPIRATION_TIME) {
                cachePrefs.edit { remove(key) }
                return null
            }
            
            AiResultCache(content, isCompleted, timestamp, language)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Only complete entries count. A partial entry left by an interrupted stream is ignored and
     * stays stored until it is overwritten.
     */
    private fun checkCacheAndLoad(linkMd5: String): Boolean {
        val cache = loadFromCache(linkMd5)
        if (cache != null && cache.isCompleted) {
            if (isValidResult(cache.content)) {
                _aiResult.value = cache.content
                isAnalysisCompleted = true
                _state.value = AiAssistState.Success(isCached = true)
                return true
            } else {
                // 清除无效缓存
                cachePrefs.edit { remove(cacheKey(linkMd5, _task.value, _language.value)) }
            }
        }
        return false
    }
    
    /**
     * Removes every occurrence of the literal word null before the blank check, so "null" or
     * "nullnull" counts as empty.
     */
    private fun isValidResult(content: String): Boolean {
        val cleanContent = content.replace("null", "")
        return cleanContent.isNotBlank()
    }
    
    companion object {
        private const val PREFS_NAME = "ai_config_prefs"
        private const val API_ENDPOINT_KEY = "api_endpoint"
        private const val MODEL_NAME_KEY = "model_name"
        private const val API_KEY_KEY = "api_key"
        private const val CACHE_PREFS_NAME = "ai_result_cache"
        private const val DEFAULT_API_ENDPOINT = "https://api.deepseek.com/v1/chat/completions"

        // 流缓冲刷新：约 50ms 推一次 UI，500ms 写一次缓存文件
        private const val STREAM_FLUSH_INTERVAL_MS = 50L
        private const val STREAM_CACHE_INTERVAL_MS = 500L
        private const val DEFAULT_MODEL_NAME = "deepseek-chat"
        private const val CACHE_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000L
        /**
         * These texts are sent unchanged as the system message on the direct path and as the
         * prompt field on the backend path. The summary prompts ask for plain text with no
         * Markdown or emoji.
         */
        private const val SUMMARIZE_PROMPT_ZH =
            "你在帮一位愿意认真读东西的读者，做读前的判断和读后的回顾。\n\n" +
            "请阅读下面的文章，用简体中文依次输出三部分，不要输出「摘要」「要点」这类标题：\n\n" +
            "第一段：用一句话说清这篇文章在讲什么，40 字以内。\n" +
            "第二段：这篇文章给出的核心结论或主张，80 字以内。\n" +
            "之后：文章的 3-5 个关键信息，每条单独一行，以「· 」开头，每条 50 字以内。\n\n" +
            "要求：\n" +
            "1. 只陈述文章写了什么，不评论、不引申、不补充文章里没有的信息；\n" +
            "2. 语言平实克制，不用感叹号，不使用 emoji；\n" +
            "3. 不使用任何 Markdown 标记（不要 #、*、`、**），全部为纯文本；\n" +
            "4. 文章信息不足时就写短一点，不要凑字数。"
        private const val SUMMARIZE_PROMPT_EN =
            "You are helping a careful reader decide whether an article is worth reading, and recall it afterwards.\n\n" +
            "Read the article below and reply in English, with no headings:\n\n" +
            "Paragraph 1: one sentence on what this article is about, under 25 words.\n" +
            "Paragraph 2: the article's main conclusion or claim, under 45 words.\n" +
            "Then: 3-5 key points, each on its own line, each starting with \"· \", under 30 words each.\n\n" +
            "Rules:\n" +
            "1. State only what the article says. Do not comment, extrapolate, or add outside information.\n" +
            "2. Plain and restrained tone, no exclamation marks, no emoji.\n" +
            "3. No Markdown formatting at all (no #, *, **). Plain text only.\n" +
            "4. If the article is thin, write less. Do not pad."
        /**
         * The translation prompts ask for complete paragraph-by-paragraph output with no
         * commentary, which is why translation gets the higher token limit.
         */
        private const val TRANSLATE_PROMPT_ZH =
            "把下面这篇文章完整翻译成简体中文。\n\n" +
            "要求：\n" +
            "1. 逐段翻译，保留原文的段落划分与小标题层次；\n" +
            "2. 不省略、不概括、不缩写，也不要添加原文里没有的内容；\n" +
            "3. 专有名词、产品名、代码、数字与链接保持原样；人名与机构名首次出现时，用「中文（原文）」的形式；\n" +
            "4. 只输出译文本身，不要任何说明性文字，不要使用 Markdown 标记。"
        private const val TRANSLATE_PROMPT_EN =
            "Translate the article below into English, in full.\n\n" +
            "Rules:\n" +
            "1. Translate paragraph by paragraph, keeping the original paragraph breaks and heading structure.\n" +
            "2. Do not omit, summarize, or shorten anything, and do not add anything that is not in the original.\n" +
            "3. Keep proper nouns, product names, code, numbers and links as they are.\n" +
            "4. Output the translation only, with no explanatory text and no Markdown formatting."
    }
}
