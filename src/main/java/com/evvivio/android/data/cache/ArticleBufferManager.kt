package com.evvivio.android.data.cache

import android.content.Context
import android.util.Log
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.remote.RssService
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.NetworkUtil
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * 按源（feed）分桶的文章缓冲管理器。
 *
 * 活动桶供 Home 分页消费；后台静默预热非活动源的桶并补全部分正文；桶按 LRU 淘汰（活动桶不被淘汰）。
 * 另维护一份按 articleId 索引的正文内存缓存。
 */
@Singleton
class ArticleBufferManager @Inject constructor(
  private val rssRepository: RssRepository,
  private val rssService: RssService,
  @ApplicationContext private val appContext: Context
) {

  private companion object {
    /** Home 每页向 UI 吐出的条数。 */
    const val PAGE_SIZE = 10
    /** 活动桶单次从磁盘读取上限。 */
    const val FULL_LIMIT = 100
    /** 预热单次从磁盘读取上限。 */
    const val WARM_LIMIT = 40
    /** LRU 容量：最多保留的桶数。 */
    const val MAX_BUFFERS = 6
    /** 非强制预热的最小间隔（5 分钟）。 */
    const val WARM_UP_INTERVAL_MS = 5 * 60 * 1000L
    /** 非强制预热启动前的延迟。 */
    const val WARM_UP_DELAY_MS = 1200L
    /** 每次预热最多覆盖的后台源数。 */
    const val WARM_UP_MAX_FEEDS = 6
    /** 每个后台源静默预热正文的上限。 */
    const val WARM_CONTENT_PER_FEED = 3
    /** 全局活动源的虚拟 key。 */
    const val KEY_ALL = "__all__"
  }

  private class FeedBuffer(val key: String) {
    val articles = mutableListOf<Article>()
    /**
     * Position of the next article to hand out; slice advances it.
     */
    var index = 0
    var dbExhausted = false
    /** 是否由后台预热填充。 */
    var warm = false
    /** 该桶最近一次填充的时间戳。 */
    var warmedAt: Long = 0L
  }

  data class ArticlePage(
    val articles: List<Article>,
    val hasMore: Boolean
  )

  sealed class BufferState {
    object Idle : BufferState()
    object Loading : BufferState()
    object Ready : BufferState()
    /** 加载完成但活动桶里没有文章。 */
    object Empty : BufferState()
    data class Error(val message: String) : BufferState()
  }

  private val lock = Any()
  private val _cachedFeeds = mutableListOf<RssFeed>()
  private val buffers = LinkedHashMap<String, FeedBuffer>()
  @Volatile private var activeKey: String = KEY_ALL

  /** 文章正文内存缓存：articleId -> Entry */
  private val contentCache = ConcurrentHashMap<String, ContentCacheEntry>()
  /** 内存缓存过期时间（10分钟） */
  private val CACHE_EXPIRY_TIME = 10 * 60 * 1000L
  /** 最大内存缓存条目数 */
  private val MAX_CONTENT_CACHE_SIZE = 50

  private var warmUpJob: Job? = null
  private var lastWarmUpAt = 0L

  /** 正在补全正文的文章 id。 */
  private val inFlight = ConcurrentHashMap.newKeySet<String>()

  /** 正文补全请求返回为空的文章 id：仅在本进程内跳过重复抓取，不写库。 */
  private val fillMisses = ConcurrentHashMap.newKeySet<String>()

  private val _bufferState = MutableStateFlow<BufferState>(BufferState.Idle)
  val bufferState: StateFlow<BufferState> = _bufferState

  /**
   * tryEmit does not suspend. While the single buffer slot is still held for a subscriber, a
   * further signal is dropped.
   */
  val feedsChanged = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
  val contentUpdated = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 64)

  /**
   * SupervisorJob keeps one failed warm-up from cancelling the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun getCachedFeeds(): List<RssFeed> = synchronized(lock) { _cachedFeeds.toList() }

  /** 初始化：加载全部源，并刷新全部源桶；桶里没有文章时状态为 [BufferState.Empty]。 */
  suspend fun initialize() {
    _bufferState.value = BufferState.Loading
    try {
      loadAllFeeds()
      val count = refreshArticleCache()
      _bufferState.value = if (count > 0) BufferState.Ready else BufferState.Empty
      Log.d(TAG, "缓冲管理器初始化完成，缓存了${_cachedFeeds.size}个RSS源和${cachedCount()}篇文章")
    } catch (e: Exception) {
      _bufferState.value = BufferState.Error(e.message ?: "初始化缓冲管理器失败")
      Log.e(TAG, "初始化缓冲管理器失败", e)
    }
  }

  private suspend fun loadAllFeeds(): Int = withContext(Dispatchers.IO) {
    val feeds = rssRepository.getAllFeedsSync()
    synchronized(lock) {
      _cachedFeeds.clear()
      _cachedFeeds.addAll(feeds)
    }
    Log.d(TAG, "已加载${feeds.size}个RSS源到缓存")
    feeds.size
  }

  // ---- 分页（驱动 Home）----

  /**
   * 同步切换活动桶并返回其首屏（未命中时为空）。不触发磁盘读。
   */
  fun activateFeed(feedId: String?): List<Article> = synchronized(lock) {
    activeKey = keyOf(feedId)
    // Reopening a bucket rewinds its cursor to 0. A miss returns empty without creating a bucket.
    buffers[activeKey]?.let { it.index = 0; slice(it) } ?: emptyList()
  }

  /** 从活动桶吐下一页，桶内吐尽破例向 DB 续读一批。 */
  suspend fun loadNextPage(): ArticlePage {
    synchronized(lock) {
      buffers[activeKey]?.let { buf ->
        if (buf.index < buf.articles.size) return ArticlePage(slice(buf), buf.index < buf.articles.size)
        if (buf.dbExhausted) return ArticlePage(emptyList(), false)
      } ?: return ArticlePage(emptyList(), false)
    }
    // Remembers which bucket was active before suspending on the read; the checks below compare
    // against it.
    val key = activeKey
    // A failed read reaches the caller and leaves the bucket open for the next try.
    val more = readFromDb(feedIdOf(key), FULL_LIMIT)
    synchronized(lock) {
      val buf = buffers[key] ?: return ArticlePage(emptyList(), false)
      // 活动桶在续读期间被切走：归还空页。
      if (activeKey != key) return ArticlePage(emptyList(), false)
      // A read shorter than FULL_LIMIT means the database has no more rows for this key.
      if (more.size < FULL_LIMIT) buf.dbExhausted = true
      val existing = buf.articles.map { it.id }.toHashSet()
      // 只取不在桶内、且不新于桶尾的文章。
      val tail = buf.articles.lastOrNull()
      // Drops ids already held and anything newer than the current tail, so appended pages keep
      // descending date order.
      val novel = more.filter { article ->
        article.id !in existing &&
          (tail == null || article.publishDate <= tail.publishDate)
      }
      if (novel.isNotEmpty()) {
        buf.articles.addAll(novel)
        return ArticlePage(slice(buf), buf.index < buf.articles.size)
      }
      // Nothing new came back, so further reads stop for this bucket.
      buf.dbExhausted = true
      return ArticlePage(emptyList(), false)
    }
  }

  fun hasMoreArticles(): Boolean = synchronized(lock) {
    buffers[activeKey]?.let { it.index < it.articles.size } ?: false
  }

  /** 活动桶全量副本。 */
  fun getCachedArticlesCopy(): List<Article> = synchronized(lock) {
    buffers[activeKey]?.articles?.toList() ?: emptyList()
  }

  /** 活动桶全量副本（同 [getCachedArticlesCopy]）。 */
  val cachedArticlesCopy: List<Article>
    @JvmName("cachedArticlesCopy") get() = getCachedArticlesCopy()

  /**
   * 等待初始化结束（状态离开 Idle / Loading），至多 [timeoutMs] 毫秒；按时结束返回 true。
   */
  suspend fun tryWaitForInitialLoad(timeoutMs: Long): Boolean =
    withTimeoutOrNull(timeoutMs) {
      bufferState.first { it !is BufferState.Idle && it !is BufferState.Loading }
    } != null

  /** 同步之后：重读源列表与活动桶，状态经 Loading 回到 Ready / Empty，由 Home 取新列表。 */
  suspend fun reloadContent() {
    _bufferState.value = BufferState.Loading
    try {
      loadAllFeeds()
      val count = refreshBuffer(feedIdOf(activeKey), FULL_LIMIT)
      _bufferState.value = if (count > 0) BufferState.Ready else BufferState.Empty
    } catch (e: Exception) {
      _bufferState.value = BufferState.Error(e.message ?: "重新加载失败")
      Log.e(TAG, "重新加载缓冲失败", e)
    }
  }

  /** 从库重读全部源桶（FULL_LIMIT 条），已加载的正文保留。 */
  suspend fun refreshArticleCache(): Int = refreshBuffer(null, FULL_LIMIT)

  suspend fun refreshArticleCacheByFeedId(feedId: String?): Int = refreshBuffer(feedId, FULL_LIMIT)

  /** 订阅源变化后：重读源列表、刷新全部源桶并强制预热。 */
  suspend fun refreshAfterFeedChange() {
    withContext(Dispatchers.IO) {
      try {
        loadAllFeeds()
        refreshArticleCache()
        feedsChanged.tryEmit(Unit)
        warmUp(null, force = true)
      } catch (e: Exception) {
        Log.e(TAG, "订阅源变化后重读缓冲失败", e)
      }
    }
  }

  /** 从库重读 `feedId` 对应的桶，沿用旧桶或内存缓存里已加载的正文。 */
  private suspend fun refreshBuffer(feedId: String?, limit: Int): Int = withContext(Dispatchers.IO) {
    val key = keyOf(feedId)
    val articles = readFromDb(feedId, limit)
    synchronized(lock) {
      // Read before putBuffer replaces the bucket, so its loaded content can be carried over.
      val previous = buffers[key]
      putBuffer(key, articles.map { mergeLoadedState(it, previous) }, warm = false)
    }
    Log.d(TAG, "已刷新缓冲（${feedId ?: "全部"}），共${articles.size}篇文章")
    articles.size
  }

  /** 从库读最新未读文章；feedId 为 null 时读全部源。 */
  private suspend fun readFromDb(feedId: String?, limit: Int): List<Article> =
    if (feedId == null) rssRepository.getLatestUnreadArticles(limit)
    else rssRepository.getLatestUnreadArticlesByFeedId(feedId, limit)

  /**
   * 把一批文章装入 `key` 桶：总是新建桶并追加到末尾（LRU 新近），
   * 超出容量时从头部淘汰最旧的非活动桶。
   */
  private fun putBuffer(key: String, articles: List<Article>, warm: Boolean) {
    val buf = FeedBuffer(key)
    buf.articles.addAll(articles)
    buf.warm = warm
    // 读到的不满单次上限即视为库中已无更多
    buf.dbExhausted = articles.size < if (warm) WARM_LIMIT else FULL_LIMIT
    buf.warmedAt = System.currentTimeMillis()
    // LinkedHashMap keeps insertion order, so removing first makes this key the newest entry.
    buffers.remove(key)
    buffers[key] = buf
    while (buffers.size > MAX_BUFFERS) {
      // The oldest non-active bucket goes first, and the active one is never evicted. With 7
      // buckets and the active one oldest, the second-oldest is dropped.
      val evictKey = buffers.keys.firstOrNull { it != activeKey } ?: break
      buffers.remove(evictKey)
    }
  }

  /** 未加载正文的新读文章：优先用内存缓存，其次用旧桶里已加载的正文。 */
  private fun mergeLoadedState(fresh: Article, previous: FeedBuffer?): Article {
    if (fresh.isFullyLoaded) return fresh
    // The memory cache wins over the previous bucket, and this lookup drops expired entries.
    val cached = getCachedContent(fresh.id)
    if (cached != null) {
      return fresh.copy(content = cached.content, imageUrl = cached.imageUrl, isFullyLoaded = true)
    }
    val old = previous?.articles?.firstOrNull { it.id == fresh.id }
    return if (old != null && old.isFullyLoaded) {
      fresh.copy(content = old.content, imageUrl = old.imageUrl, isFullyLoaded = true)
    } else {
      fresh
    }
  }

  // ---- 预热（按 feed 分桶填充非活动源）----

  /** 静默预热入口：已有预热在跑则跳过；非强制时受 [WARM_UP_INTERVAL_MS] 间隔限制。 */
  fun warmUp(currentFeedId: String?, force: Boolean = false) {
    if (warmUpJob?.isActive == true) return
    val now = System.currentTimeMillis()
    if (!force && now - lastWarmUpAt < WARM_UP_INTERVAL_MS) return
    // Set before the job starts, so a forced run also restarts the interval.
    lastWarmUpAt = now
    warmUpJob = scope.launch {
      try {
        // Forced runs start at once; others wait WARM_UP_DELAY_MS first.
        if (!force) delay(WARM_UP_DELAY_MS)
        runWarmUp(currentFeedId)
      } catch (e: CancellationException) {
        // Cancellation, including during the delay, still propagates.
        throw e
      } catch (e: Exception) {
        // 预热失败仅记录，不向上抛出。
        Log.d(TAG, "静默预热中断：${e.message}")
      }
    }
  }

  private suspend fun runWarmUp(currentFeedId: String?) {
    val feeds = try { rssRepository.getAllFeedsSync() } catch (e: Throwable) { emptyList() }
    if (feeds.isEmpty()) return
    // Warm-up also refreshes the cached feed list.
    synchronized(lock) { _cachedFeeds.clear(); _cachedFeeds.addAll(feeds) }

    // 预热有未读、且不是正在看的源：最久未填充的优先，其次未读多的优先。
    val plan = feeds
      .filter { it.unreadCount > 0 && it.id != currentFeedId }
      .sortedWith(compareBy<RssFeed>(WarmedAtSelector(this), { -it.unreadCount }))
      .take(WARM_UP_MAX_FEEDS)
    if (plan.isEmpty()) return

    for (feed in plan) {
      val batch = try { readFromDb(feed.id, WARM_LIMIT) } catch (e: Throwable) { emptyList() }
      if (batch.isNotEmpty()) {
        synchronized(lock) {
          // The active bucket is left alone, because putBuffer would replace it with a fresh one
          // and restart its paging at index 0.
          if (activeKey != keyOf(feed.id)) putBuffer(keyOf(feed.id), batch, warm = true)
        }
        yield()
      }
    }
    // 静默补全正文：只在允许后台流量时进行，每源最多 WARM_CONTENT_PER_FEED 篇。
    if (!NetworkUtil.allowBackgroundData(appContext)) {
      Log.d(TAG, "跳过正文预热：当前网络不允许后台流量")
      return
    }
    for (feed in plan) {
      val stubs = synchronized(lock) {
        buffers[keyOf(feed.id)]?.articles
          ?.filter { !it.isFullyLoaded && it.id !in fillMisses }  // 排除已证无正文的，免反复重抓
          ?.take(WARM_CONTENT_PER_FEED)
      }
      if (stubs.isNullOrEmpty()) continue
      try { prefetchContents(stubs) } catch (_: Throwable) { /* 单源失败不影响其余 */ }
      yield()
    }
    Log.d(TAG, "静默预热完成，覆盖${plan.size}个来源")
  }

  /** [feedId] 桶最近一次填充的时间戳（0 = 无桶），用于预热排序。 */
  internal fun warmedAtOf(feedId: String?): Long = synchronized(lock) { buffers[keyOf(feedId)]?.warmedAt ?: 0L }

  /**
   * 把一批未加载正文的文章按源抓取全文并回灌。
   *
   * @return 本批实际补全的篇数。
   */
  suspend fun prefetchContents(articles: List<Article>): Int = withContext(Dispatchers.IO) {
    // 已在途或已证无正文的跳过，同一篇只允许一路在途抓取
    val candidates = articles.filter {
      // The order matters: inFlight.add runs last, so only articles that pass the other checks are
      // claimed, and a false result means another call already holds that id.
      !it.isFullyLoaded && it.id !in fillMisses && inFlight.add(it.id)
    }
    if (candidates.isEmpty()) return@withContext 0
    try {
      var count = 0
      // Makes one fillFullContents call per feed, since each call takes a single feed URL.
      for ((feedId, batch) in candidates.groupBy { it.feedId }) {
        count += try {
          fillContentsOfFeed(feedId, batch)
        } catch (e: Exception) {
          Log.w(TAG, "正文补全失败: ${e.message}")
          0
        }
      }
      count
    } finally {
      // Releases only the ids this call claimed, even when a feed fails, so later calls may try
      // them again.
      inFlight.removeAll(candidates.map { it.id }.toSet())
    }
  }

  /**
   * 为尚未加载正文、未失败且未记录为缺失的文章补正文（Home 首屏与翻页后的批量懒加载）。
   *
   * 返回本次补齐的文章份数。
   */
  suspend fun batchEnsureArticleContent(articles: List<Article>): Int {
    val candidates = articles
      .filter { !it.isFullyLoaded && !it.loadingFailed && !fillMisses.contains(it.id) }

    // 按源分组，同源文章一次补齐。
    val groups = candidates.groupBy { it.feedId }
    var filled = 0
    groups.forEach { (feedId, list) ->
      // 过滤已被其他请求占用的文章，避免重复拉取。
      val pending = list.filter { inFlight.add(it.id) }
      if (pending.isEmpty()) return@forEach
      try {
        filled += fillContentsOfFeed(feedId, pending)
      } catch (e: CancellationException) {
        // Rethrow so cancellation stops the coroutine instead of being logged as a failure.
        throw e
      } catch (e: Exception) {
        // 后台补正文失败仅记录。
        Log.d(TAG, "补正文失败（源:$feedId）：${e.message}")
      } finally {
        // Release claims even on failure, or those ids would never be fetched again.
        pending.forEach { inFlight.remove(it.id) }
      }
    }
    return filled
  }

  /**
   * 单篇正文补全：已加载直接返回；已在途返回 null；补全成功返回最新文章，否则返回 null。
   */
  suspend fun updateArticleContent(articleId: String, feedId: String?): Article? =
    withContext(Dispatchers.IO) {
      val article = findArticle(articleId) ?: return@withContext null
      if (article.isFullyLoaded) return@withContext article
      // Returns null instead of waiting for the fetch already in flight.
      if (articleId in inFlight) return@withContext null
      // Looked up again because applyLoadedContent replaced the buffered copy.
      if (prefetchContents(listOf(article)) > 0) findArticle(articleId) else null
    }

  /**
   * 更新一篇文章的加载状态与内容：写回缓冲并落库。未传的字段沿用原值。
   */
  suspend fun updateArticleLoadingStatus(
    articleId: String,
    isFullyLoaded: Boolean,
    content: String? = null,
    imageUrl: String? = null,
    loadingFailed: Boolean? = null
  ): Boolean = withContext(Dispatchers.IO) {
    try {
      val article = findArticle(articleId) ?: return@withContext false
      // Null arguments keep the old values, so this cannot clear content or imageUrl to null.
      val updated = article.copy(
        content = content ?: article.content,
        imageUrl = imageUrl ?: article.imageUrl,
        isFullyLoaded = isFullyLoaded,
        loadingFailed = loadingFailed ?: article.loadingFailed
      )
      replaceInBuffers(updated)
      rssRepository.updateArticleLoadingStatus(articleId, isFullyLoaded, updated.content, updated.imageUrl, updated.loadingFailed)
      Log.d(TAG, "文章(ID:$articleId)加载状态和内容已更新")
      true
    } catch (e: Exception) {
      Log.e(TAG, "更新文章加载状态失败：${e.message}", e)
      false
    }
  }

  /**
   * 按源抓取一批文章的全文并回灌；抓取结果为空时记入 [fillMisses]、不写库。
   *
   * @return 抓回的条数。
   */
  private suspend fun fillContentsOfFeed(feedId: String?, batch: List<Article>): Int {
    // If the feed is not in the cached list, nothing is fetched and the ids are not recorded as
    // misses.
    val f = feedOf(feedId) ?: return 0
    val filled = rssService.fillFullContents(batch.map { toRssItem(it) }, f.feedUrl)
    // 空响应：记入 fillMisses，本进程内不再重抓，也不写库。
    if (filled.isEmpty()) {
      // These ids are kept only in memory, so they are fetched again after a process restart.
      fillMisses.addAll(batch.map { it.id })
      return 0
    }
    for (item in filled) {
      batch.firstOrNull { it.id == item.id }?.let { applyLoadedContent(it, item.content, item.imageUrl) }
    }
    // Counts every returned item, including any whose id matched no article in the batch.
    return filled.size
  }

  /**
   * 用抓回的正文回灌一篇文章：标记已加载、写回缓冲与内存缓存、落库并发 [contentUpdated] 通知。
   */
  private suspend fun applyLoadedContent(article: Article, content: String?, imageUrl: String?) {
    val loaded = article.copy(
      content = content ?: article.content,
      imageUrl = imageUrl ?: article.imageUrl,
      isFullyLoaded = true, loadingFailed = false
    )
    // Buffers and the memory cache are updated before the database write, so they keep the content
    // even if that write throws.
    replaceInBuffers(loaded)
    cacheContent(article.id, loaded.content, loaded.imageUrl)
    rssRepository.updateArticleLoadingStatus(article.id, true, loaded.content, loaded.imageUrl)
    // With replay 0, subscribers that join later do not see this id, and tryEmit never suspends.
    contentUpdated.tryEmit(article.id)
  }

  /** [feedId] 对应的源（取 feedUrl 用）。 */
  private fun feedOf(feedId: String?): RssFeed? =
    synchronized(lock) { _cachedFeeds.firstOrNull { it.id == feedId } }

  private fun toRssItem(article: Article) = RssService.RssItem(
    article.id, article.title, article.description, article.content, article.link, article.author,
    article.publishDate, article.imageUrl, isFullyLoaded = article.isFullyLoaded
  )

  /** 标记已读：从各缓冲中移除该文章，落库后更新所属源的未读计数。 */
  fun markArticleAsRead(articleId: String) {
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val feedId = synchronized(lock) {
          var found: String? = null
          for (buf in buffers.values) {
            val i = buf.articles.indexOfFirst { it.id == articleId }
            if (i != -1) {
              found = buf.articles[i].feedId
              buf.articles.removeAt(i)
              // Keeps the cursor on the same next article. With index 10 and i = 3, index becomes
              // 9. The loop goes on because the same article can sit in both the all-feeds bucket
              // and its own feed bucket.
              if (buf.index > i) buf.index--
            }
          }
          found
        }
        // Without a feed id, the unread count in _cachedFeeds is not refreshed.
        if (feedId == null) {
          Log.d(TAG, "文章(ID:$articleId)不在缓冲里，只写库")
        }
        rssRepository.markArticleAsRead(articleId)
        if (feedId != null) {
          val unreadCount = rssRepository.getUnreadCountForFeed(feedId)
          synchronized(lock) {
            val i = _cachedFeeds.indexOfFirst { it.id == feedId }
            if (i != -1) _cachedFeeds[i] = _cachedFeeds[i].copy(unreadCount = unreadCount)
          }
          Log.d(TAG, "文章(ID:$articleId)已读，源(ID:$feedId)未读计数更新为:$unreadCount")
        }
      } catch (e: Exception) {
        Log.e(TAG, "标记文章为已读失败：${e.message}", e)
      }
    }
  }

  fun getFeedTitle(feedId: String): String? = synchronized(lock) {
    _cachedFeeds.firstOrNull { it.id == feedId }?.title
  }

  private fun getCachedContent(articleId: String): ContentCacheEntry? {
    val entry = contentCache[articleId] ?: return null
    // Age is measured from when the entry was written, and reading it does not extend its life.
    if (System.currentTimeMillis() - entry.timestamp > CACHE_EXPIRY_TIME) {
      contentCache.remove(articleId)
      return null
    }
    entry.lastAccessed = System.currentTimeMillis()
    return entry
  }

  private fun cacheContent(articleId: String, content: String?, imageUrl: String?) {
    // Cleaning only runs from here. At 50 entries, 12 are removed (25%), leaving 38 before this
    // one is added.
    if (contentCache.size >= MAX_CONTENT_CACHE_SIZE) {
      cleanCache()
    }
    contentCache[articleId] =
      ContentCacheEntry(content, imageUrl, System.currentTimeMillis(), System.currentTimeMillis())
  }

  // ---- 内部工具 ----

  private fun findArticle(articleId: String): Article? = synchronized(lock) {
    for (buf in buffers.values) {
      buf.articles.firstOrNull { it.id == articleId }?.let { return it }
    }
    null
  }

  private fun replaceInBuffers(article: Article) = synchronized(lock) {
    for (buf in buffers.values) {
      val i = buf.articles.indexOfFirst { it.id == article.id }
      if (i != -1) buf.articles[i] = article
    }
  }

  private fun cachedCount(): Int = synchronized(lock) { buffers[activeKey]?.articles?.size ?: 0 }

  private fun slice(buf: FeedBuffer): List<Article> {
    if (buf.index >= buf.articles.size) return emptyList()
    val end = kotlin.math.min(buf.index + PAGE_SIZE, buf.articles.size)
    // Copied so the page does not change when the bucket is edited later. With 23 articles and
    // index 20, it returns 3 and index becomes 23.
    val page = buf.articles.subList(buf.index, end).toList()
    buf.index = end
    return page
  }

  private fun feedIdOf(key: String): String? = if (key == KEY_ALL) null else key

  private fun keyOf(feedId: String?): String = feedId ?: KEY_ALL

  /** 文章正文内存缓存条目 */
  data class ContentCacheEntry(
    val content: String?,
    val imageUrl: String?,
    val timestamp: Long,
    var lastAccessed: Long
  )

  /**
   * 清理内存缓存：超过容量限制时移除25%的最久未访问条目。
   */
  private fun cleanCache() {
    if (contentCache.size < MAX_CONTENT_CACHE_SIZE * 0.8) return
    val entries = contentCache.entries.sortedWith(CleanCacheComparator())
    val toRemove = (entries.size * 0.25).toInt()
    entries.take(toRemove).forEach { contentCache.remove(it.key) }
    Log.d(TAG, "已清理内容缓存，删除了${toRemove}条目")
  }

  private val TAG = "ArticleBufferManager"
}
