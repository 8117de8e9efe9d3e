/*
 * Drives the add-feed screen: it checks a typed feed URL, pages through a keyword-filtered
 * catalogue of feeds, and subscribes to or unsubscribes from catalogue entries. Verification
 * parses the feed through RssService into a preview held in the verify flow, and addVerified then
 * stores that feed through RssRepository. Catalogue pages come from RssApiService and are merged
 * without duplicates into catalog. After each page, the subscribed set is rebuilt by comparing the
 * MD5 of each item's xml with the urlMd5 of local feeds. Each successful change emits a user
 * message and asks ArticleBufferManager to refresh.
 */
package com.evvivio.android.ui.pages.feedadd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.cache.ArticleBufferManager
import com.evvivio.android.data.model.RssInfo
import com.evvivio.android.data.remote.RssApiService
import com.evvivio.android.data.remote.RssService
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 添加订阅页 ViewModel：
 * - verify：校验用户输入的完整 URL（`RssService.fetchFeedDetails`）。
 * - 订阅库：`getRssList(pageIndex, 30, keyword)` 分页。
 * - 订阅 / 取消订阅：按 `md5(xml)` 关联本地订阅；前端用 xml URL 集合展示。
 */
@HiltViewModel
class HbFeedAddViewModel @Inject constructor(
    private val rssService: RssService,
    private val rssRepository: RssRepository,
    private val rssApiService: RssApiService,
    private val bufferManager: ArticleBufferManager,
) : ViewModel() {

    // ── 校验弹窗状态 ──

    sealed interface VerifyState {
        /**
         * Idle is the start state and the one resetVerify restores; a malformed input goes
         * straight to Failed without passing through Loading.
         */
        data object Idle : VerifyState
        data object Loading : VerifyState
        data class Ok(val preview: FeedPreview) : VerifyState
        data class Failed(val message: String) : VerifyState
    }

    /**
     * The title falls back to the host of the input URL when the parsed title is null or blank,
     * and the domain comes from the feed's website URL when present, otherwise from the input URL.
     */
    data class FeedPreview(
        val title: String,
        val domain: String,
        val feedType: String?,
        val entryCount: Int,
        val latestTitle: String?,
        val latestDate: java.util.Date?,
        val logoUrl: String?,
    )

    private val _verify = MutableStateFlow<VerifyState>(VerifyState.Idle)
    val verify: StateFlow<VerifyState> = _verify.asStateFlow()

    fun resetVerify() { _verify.value = VerifyState.Idle }

    /**
     * 校验用户输入：必须是完整 http(s) URL；通过 fetchFeedDetails 解析源而非尝试入库。
     * 结果为 Ok 时可经 [addVerified] 添加。
     */
    fun verifyUrl(raw: String) {
        val url = raw.trim()
        if (!isHttpUrl(url)) {
            _verify.value = VerifyState.Failed("请输入以 http:// 或 https:// 开头的完整地址")
            return
        }
        viewModelScope.launch {
            _verify.value = VerifyState.Loading
            // Any exception thrown while parsing becomes Failed with its message, or the generic
            // text when it has none.
            runCatching { rssService.fetchFeedDetails(url) }
                .onSuccess { details ->
                    _verify.value = VerifyState.Ok(
                        FeedPreview(
                            title = details.title?.takeIf { it.isNotBlank() } ?: hostOf(url),
                            domain = hostOf(details.websiteUrl ?: url),
                            feedType = prettyType(details.feedType),
                            entryCount = details.entryCount,
                            latestTitle = details.latestTitle,
                            latestDate = details.latestDate,
                            logoUrl = details.imageUrl,
                        ),
                    )
                }
                .onFailure {
                    _verify.value = VerifyState.Failed(
                        it.message ?: "无法读取该地址，请检查后重试",
                    )
                }
        }
    }

    /** 用预览标题（无则取域名）+ 输入 URL 入库。 */
    fun addVerified(url: String) {
        val title = (_verify.value as? VerifyState.Ok)?.preview?.title ?: hostOf(url)
        add(title, url.trim())
    }

    // ── 订阅库 ──

    data class CatalogState(
        val loading: Boolean = true,
        val items: List<RssInfo> = emptyList(),
        val pageIndex: Int = 0,
        val loadingMore: Boolean = false,
        val exhausted: Boolean = false,
        val error: String? = null,
        val moreError: String? = null,
    )

    private val _catalog = MutableStateFlow(CatalogState())
    val catalog: StateFlow<CatalogState> = _catalog.asStateFlow()

    /** 已订阅源 xml 集合（订阅操作时乐观更新，加载时与本地订阅的 md5 比对得出）。 */
    private val _subscribed = MutableStateFlow<Set<String>>(emptySet())
    val subscribed: StateFlow<Set<String>> = _subscribed.asStateFlow()

    /** 操作反馈（加入/取消订阅、错误）。 */
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val message: SharedFlow<String> = _message.asSharedFlow()

    /** 添加成功后通知。 */
    private val _added = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val added: SharedFlow<Unit> = _added.asSharedFlow()

    /**
     * Keyword of the latest loadCatalog call, which loadMoreCatalog reuses so that later pages
     * match the first.
     */
    private var catalogKey: String = ""

    /** The catalogue load in flight; a new keyword cancels it so its late reply is dropped. */
    private var catalogJob: Job? = null

    /**
     * Loads the first unfiltered page as soon as the ViewModel is created.
     */
    init {
        loadCatalog("")
    }

    /** 按 keyword 重新加载：清空 items，从第 1 页拉取。 */
    fun loadCatalog(key: String) {
        catalogKey = key
        catalogJob?.cancel()
        catalogJob = viewModelScope.launch {
            // Pages are 1-based, and this fresh state drops the previous keyword's items before
            // the first page arrives.
            _catalog.value = CatalogState(loading = true)
            fetchCatalogPage(key, pageIndex = 1)
        }
    }

    fun loadMoreCatalog() {
        val current = _catalog.value
        // Blocks overlapping requests and requests past the last page; loadingMore is set
        // synchronously before launching, so a second quick call returns here.
        if (current.loading || current.loadingMore || current.exhausted) return
        _catalog.value = current.copy(loadingMore = true, moreError = null)
        // Storing the job means a later loadCatalog also cancels a pending next-page load.
        catalogJob = viewModelScope.launch { fetchCatalogPage(catalogKey, current.pageIndex + 1) }
    }

    /** 拉取一页 → 按 md5（为空则用 xml）去重合并 → 刷新已订阅集合。 */
    private suspend fun fetchCatalogPage(keyword: String, pageIndex: Int) {
        rssApiService.getRssList(pageIndex = pageIndex, pageSize = CATALOG_PAGE_SIZE, key = keyword)
            .onSuccess { resp ->
                val old = if (pageIndex > 1) _catalog.value.items else emptyList()
                // The key is md5, or xml when md5 is blank; seen.add returns false for a key
                // already present, so repeats are dropped both against earlier pages and within
                // this page. For example, old keys {a, b} and page keys [b, c, c] give appended
                // [c].
                val seen = old.map { it.md5.ifBlank { it.xml } }.toHashSet()
                val appended = resp.data.filter { seen.add(it.md5.ifBlank { it.xml }) }
                val merged = old + appended
                // For example, with total 65, pages of 30, 30 and 5 end on the short page; with
                // total 60, page two ends the catalogue at 60 items even though that page is full.
                _catalog.value = CatalogState(
                    loading = false,
                    items = merged,
                    pageIndex = pageIndex,
                    loadingMore = false,
                    // 本页不足一页视为穷尽；total 为 0 时只按本页数量判定
                    exhausted = resp.data.size < CATALOG_PAGE_SIZE ||
                        (resp.total > 0 && merged.size >= resp.total),
                )
                // The set is rebuilt from the whole merged list, so earlier optimistic changes for
                // these items are replaced by the server flag and the local feeds.
                refreshSubscribed(merged)
            }
            .onFailure { e ->
                _catalog.value = if (pageIndex > 1 && _catalog.value.items.isNotEmpty()) {
                    // A failed later page keeps the loaded items and reports moreError, while a
                    // failed first page replaces everything with an empty list and error.
                    _catalog.value.copy(loadingMore = false, moreError = catalogErrorText(e))
                } else {
                    CatalogState(loading = false, error = catalogErrorText(e))
                }
            }
    }

    // ── 订阅 / 取消订阅 ──

    fun toggleSubscribe(info: RssInfo) {
        viewModelScope.launch {
            // Membership is an exact match on the xml string, the same key the catalogue state
            // uses.
            val isSub = info.xml in _subscribed.value
            if (!isSub) {
                // An exception thrown by addFeed becomes null and falls to the generic failure
                // text.
                when (val res = runCatching { rssRepository.addFeed(info.title, info.xml) }.getOrNull()) {
                    is Resource.Success -> {
                        _subscribed.value = _subscribed.value + info.xml
                        _message.tryEmit("已加入订阅「${info.title}」")
                        notifyFeedChanged()
                    }
                    is Resource.Error -> _message.tryEmit(res.message)
                    else -> _message.tryEmit("订阅失败，请稍后重试")
                }
            } else {
                // The local feed is found by MD5 of the xml; a failed lookup or delete is ignored,
                // and the item is still removed from the set and the message still shown.
                val md5 = MD5Util.generateMD5(info.xml)
                val feed = runCatching { rssRepository.getAllFeedsSync() }.getOrNull()
                    ?.firstOrNull { it.urlMd5 == md5 }
                if (feed != null) runCatching { rssRepository.deleteFeed(feed.id) }
                _subscribed.value = _subscribed.value - info.xml
                _message.tryEmit("已取消订阅「${info.title}」")
                notifyFeedChanged()
            }
        }
    }

    /**
     * Unlike toggleSubscribe, this leaves subscribed unchanged and signals added instead.
     */
    private fun add(title: String, url: String) {
        viewModelScope.launch {
            when (val res = runCatching { rssRepository.addFeed(title, url) }.getOrNull()) {
                is Resource.Success -> {
                    _message.tryEmit("已添加「$title」")
                    // With no replay, an emission made while nothing collects is dropped.
                    _added.tryEmit(Unit)
                    notifyFeedChanged()
                }
                is Resource.Error -> _message.tryEmit(res.message)
                else -> _message.tryEmit("添加失败，请稍后重试")
            }
        }
    }

    /** 订阅变更后让缓冲区刷新。 */
    private fun notifyFeedChanged() {
        // Runs in its own coroutine so callers don't wait, and any failure is swallowed.
        viewModelScope.launch { runCatching { bufferManager.refreshAfterFeedChange() } }
    }

    /** 条目自带 isSubscribed，或其 md5(xml) 在本地订阅的 urlMd5 集合中，即计入已订阅 xml 集合。 */
    private suspend fun refreshSubscribed(items: List<RssInfo>) {
        // If reading local feeds fails, the set is empty and only each item's isSubscribed flag
        // counts.
        val local = runCatching { rssRepository.getAllFeedsSync() }
            .getOrNull()
            ?.map { it.urlMd5 }
            ?.toSet()
            .orEmpty()
        val pool = items.filter { item ->
            item.isSubscribed || local.contains(MD5Util.generateMD5(item.xml))
        }
        // Only xml values of items in the given list can end up in the set, so subscriptions
        // outside the loaded pages are not tracked.
        _subscribed.value = pool.map { it.xml }.toSet()
    }

    private companion object {
        /**
         * Used both as the request size and as the threshold for a short page that ends the
         * catalogue.
         */
        const val CATALOG_PAGE_SIZE = 30
    }
}

/** 以 http:// 或 https:// 开头且总长 > 10。 */
private fun isHttpUrl(url: String): Boolean =
    (url.startsWith("http://") || url.startsWith("https://")) && url.length > 10

/** 超时 / DNS / 连接失败归一文案。 */
private fun catalogErrorText(e: Throwable): String = when (e) {
    is SocketTimeoutException ->
        "内容服务暂时没有响应，请稍后再试。"
    is UnknownHostException,
    is ConnectException ->
        "无法连接服务器，请检查网络后重试"
    else ->
        e.message ?: "推荐源加载失败"
}

/** 去协议前缀与路径/查询。 */
fun hostOf(url: String): String =
    url.removePrefix("https://").removePrefix("http://")
        .substringBefore('/').substringBefore('?')

/** feed 类型短写。 */
fun prettyType(raw: String?): String? = when (raw) {
    "rss_2.0" -> "RSS 2.0"
    "rss_1.0" -> "RSS 1.0"
    "rss_0.9x" -> "RSS 0.9x"
    "atom_1.0" -> "Atom 1.0"
    "atom_0.3" -> "Atom 0.3"
    else -> raw
}
