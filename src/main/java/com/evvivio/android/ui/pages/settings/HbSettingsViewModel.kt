/*
 * Backs a settings screen with Hilt-injected context, repository and HTTP client. refresh()
 * recounts cache bytes, article total and the newest feed update, and publishes them through two
 * StateFlows. Each cleanup action deletes files or articles on the IO dispatcher, then calls
 * refresh() and reports a count through its callback. Because refresh() only launches another
 * coroutine, the callback can run before the new figures are published. testConnection posts a
 * minimal chat request and turns the outcome into a user-facing message.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.repository.RssRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import dagger.hilt.android.lifecycle.HiltViewModel

// 系统设置：缓存与文章统计、清理操作、"上次更新"时间与接口连接测试。
@HiltViewModel
class HbSettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val rssRepository: RssRepository,
    private val okHttpClient: OkHttpClient,
) : ViewModel() {

    /**
     * Both figures stay zero until the first refresh() publishes real counts.
     */
    data class Storage(val cacheBytes: Long = 0L, val articleCount: Int = 0)

    private val _storage = MutableStateFlow(Storage())
    val storage: StateFlow<Storage> = _storage.asStateFlow()

    /**
     * Null means no feed has a positive update time, or the feed list could not be loaded.
     */
    private val _lastUpdated = MutableStateFlow<Long?>(null)
    val lastUpdated: StateFlow<Long?> = _lastUpdated.asStateFlow()

    /** 重新统计缓存体量、文章数与"上次更新"时间。 */
    fun refresh() {
        viewModelScope.launch {
            val cacheBytes = withContext(Dispatchers.IO) { dirSize(context.cacheDir) }
            // A repository failure reports zero articles instead of cancelling the refresh.
            val count = runCatching { rssRepository.getArticlesCount() }.getOrDefault(0)
            _storage.value = Storage(cacheBytes = cacheBytes, articleCount = count)

            // "上次更新"：各订阅源 lastUpdated 取最大值，非正数视为从未更新。
            val feeds = runCatching { rssRepository.getAllFeedsSync() }.getOrNull().orEmpty()
            // An empty feed list gives null here. For example, values 0, 1700 and 1200 give 1700.
            val newest = feeds.maxOfOrNull { it.lastUpdated }
            // A maximum of 0 or below is shown as never updated.
            _lastUpdated.value = newest?.takeIf { it > 0L }
        }
    }

    /** 清除图片缓存（仅缓存目录）。 */
    fun clearImageCache(onDone: (cleared: Long) -> Unit) {
        viewModelScope.launch {
            // The figure reported is the size from the last refresh, not a measured amount freed.
            // If refresh() never ran, it is 0.
            val before = _storage.value.cacheBytes
            withContext(Dispatchers.IO) {
                // Every entry under cacheDir is removed, but the directory itself is kept.
                context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
            }
            refresh()
            onDone(before)
        }
    }

    /** 清除离线文章：删除已读且未收藏的正文缓存。 */
    fun clearOfflineArticles(onDone: (deleted: Int) -> Unit) {
        viewModelScope.launch {
            val deleted = withContext(Dispatchers.IO) {
                // A failing delete reports zero deleted articles.
                runCatching { rssRepository.deleteReadUnfavoritedArticles() }.getOrDefault(0)
            }
            refresh()
            onDone(deleted)
        }
    }

    /** 按"文章保留天数"立即清理：未收藏且超期的旧文章。 */
    fun applyRetention(onDone: (purged: Int) -> Unit) {
        viewModelScope.launch {
            // The retention setting is read at call time, so a changed value applies on the next
            // call.
            val days = HbSettings.retentionDays(context)
            val purged = withContext(Dispatchers.IO) {
                runCatching { rssRepository.purgeExpiredArticles(days) }.getOrDefault(0)
            }
            refresh()
            onDone(purged)
        }
    }

    /** 目录字节数（递归；交给调用方放到 IO 线程）。 */
    private fun dirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        var total = 0L
        // Only regular files add their length, so directory entries themselves count as zero
        // bytes.
        dir.walkBottomUp().filter { it.isFile }.forEach { total += it.length() }
        return total
    }

    /**
     * 连接测试：向配置的端点发一次最小对话请求（OpenAI 兼容），返回用户看得懂的
     * 结果文本——连通可用 / 401·403 / 404 / 其它 HTTP / 网络错。
     */
    fun testConnection(
        endpoint: String,
        model: String,
        apiKey: String,
        onResult: (String) -> Unit,
    ) {
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                val ep = endpoint.trim()
                // A blank endpoint returns a prompt at once, without any network call.
                if (ep.isBlank()) {
                    return@withContext "请先填写接口地址"
                }
                // This also catches an invalid URL thrown by url(), so malformed addresses get the
                // same "cannot connect" message as network errors.
                runCatching {
                    val payload = JSONObject().apply {
                        put("model", model.trim())
                        put("messages", JSONArray().put(
                            JSONObject().put("role", "user").put("content", "ping")
                        ))
                        // One token keeps the test reply as small as possible.
                        put("max_tokens", 1)
                        put("stream", false)
                    }
                    val request = Request.Builder()
                        .url(ep)
                        .header("Content-Type", "application/json")
                        .apply {
                            // The Authorization header is sent only when the trimmed key is
                            // non-empty.
                            if (apiKey.trim().isNotEmpty()) {
                                header("Authorization", "Bearer ${apiKey.trim()}")
                            }
                        }
                        .post(payload.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                        .build()
                    // execute() blocks, hence the IO context. use closes the response on every
                    // branch.
                    okHttpClient.newCall(request).execute().use { response ->
                        when {
                            response.isSuccessful ->
                                "连接正常，${model.trim().ifBlank { "模型" }} 可用"
                            // 401 and 403 both count as a rejected key. Any other non-2xx code
                            // except 404 falls to the generic message.
                            response.code == 401 || response.code == 403 ->
                                "密钥未通过校验（HTTP ${response.code}），请检查 API Key"
                            response.code == 404 ->
                                "接口地址不存在（HTTP 404），请检查地址"
                            else ->
                                "接口返回 HTTP ${response.code}，请检查地址、模型与密钥"
                        }
                    }
                }.getOrElse { e ->
                    "无法连接：${e.message ?: "网络错误"}"
                }
            }
            // This runs back on viewModelScope's main dispatcher, so the callback may touch UI.
            onResult(message)
        }
    }
}
