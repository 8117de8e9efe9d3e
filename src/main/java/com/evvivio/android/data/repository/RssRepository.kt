/*
 * Feeds and articles are stored in Room through the two DAOs, and every network read goes through
 * RssService. Adding and refreshing a feed share one path: fetch and parse, turn each item into an
 * Article keyed by the MD5 of its link, insert only links not yet stored, then recount the feed's
 * unread articles and write that count to the feed row. Full sync and default-pack import split
 * feeds into batches of five and report through the sealed progress and result types. Marking
 * articles read also triggers a recount.
 */
package com.evvivio.android.data.repository

import android.content.Context
import androidx.lifecycle.LiveData
import com.evvivio.android.data.local.dao.ArticleDao
import com.evvivio.android.data.local.dao.RssFeedDao
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.remote.RssService
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import com.evvivio.android.utils.HtmlText
import com.google.gson.Gson
import com.rometools.rome.feed.synd.SyndFeed
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * RSS 数据仓库：订阅源与文章的本地库读写、订阅抓取入库（[RssService] 条件请求，
 * 按链接 MD5 去重，记录源的健康状态并维护未读数），以及内置默认订阅包的导入。
 */
class RssRepository(
    private val context: Context,
    internal val rssFeedDao: RssFeedDao,
    internal val articleDao: ArticleDao,
    private val rssService: RssService
) {

    /** 默认订阅包中的一个源（`assets/default_feeds.json` 的一项）。 */
    data class FeedInfo(
        val title: String,
        val feedUrl: String
    )

    /** 默认订阅包导入进度。 */
    sealed class ImportProgress {
        object Start : ImportProgress()
        data class TotalCount(val count: Int) : ImportProgress()
        data class Progress(
            val current: Int,
            val total: Int,
            val feedTitle: String,
            val articleCount: Int,
            val alreadyExists: Boolean
        ) : ImportProgress()
        data class Error(val feedTitle: String, val message: String) : ImportProgress()
        /** 导入结束，[count] 为新加入的源数。 */
        data class Complete(val count: Int) : ImportProgress()
        data class Failed(val message: String) : ImportProgress()
    }

    /** 单个源的导入结果。 */
    sealed class ImportResult {
        data class Success(val title: String, val articleCount: Int, val alreadyExists: Boolean) : ImportResult()
        data class Error(val title: String, val errorMessage: String) : ImportResult()
    }

    /** 批量同步进度。 */
    sealed class SyncProgress {
        data class Progress(val current: Int, val total: Int, val feedTitle: String, val articleCount: Int) : SyncProgress()
        data class Error(val feedTitle: String, val errorMessage: String) : SyncProgress()
    }

    /** 单个源的同步结果。 */
    sealed class SyncResult {
        data class Success(val feedTitle: String, val articleCount: Int) : SyncResult()
        data class Error(val feedTitle: String, val errorMessage: String) : SyncResult()
    }

    private companion object {
        /** 内置默认订阅包（assets 下的 JSON 数组，每项 title + feedUrl）。 */
        const val DEFAULT_FEEDS_ASSET = "default_feeds.json"
        /** 默认包导入时每批并发的源数。 */
        const val IMPORT_BATCH_SIZE = 5
        /** 全量同步时每批并发的源数。 */
        const val SYNC_BATCH_SIZE = 5
        /** 搜索结果上限。 */
        const val SEARCH_LIMIT = 100
    }

    /** 上一轮全量同步开始的时间戳，供 [tryAcquireFullSyncSlot] 节流。 */
    private val lastFullSyncAt = AtomicLong(0L)

    // ---- 订阅源 ----

    fun getAllFeeds(): LiveData<List<RssFeed>> = rssFeedDao.getAllFeeds()

    suspend fun getAllFeedsSync(): List<RssFeed> = rssFeedDao.getAllFeedsSync()

    /** [id] 为 null 时返回 null。 */
    suspend fun getFeedById(id: String?): RssFeed? = id?.let { rssFeedDao.getFeedById(it) }

    suspend fun hasFeeds(): Boolean = rssFeedDao.getFeedsCount() > 0

    /**
     * 订阅一个源：先抓取并解析，成功才把源和它的文章入库。
     * 返回入库的文章数；已订阅或抓取失败时返回带用户可读文案的 Error，不入库。
     */
    suspend fun addFeed(title: String, url: String): Resource<Int> = withContext(Dispatchers.IO) {
        // All work runs on the IO dispatcher. Any Exception from the lookup, the fetch, parsing or
        // the inserts becomes an Error carrying its message instead of a throw.
        try {
            val feedUrl = url.trim()
            // The MD5 of the trimmed URL is the duplicate key, so surrounding spaces never create
            // a second subscription, while any other difference in the string does.
            val urlMd5 = MD5Util.generateMD5(feedUrl)
            if (rssFeedDao.feedExistsByUrlMd5(urlMd5)) {
                return@withContext Resource.Error("该订阅源已存在")
            }
            val fetch = rssService.fetchFeed(feedUrl)
            val parsed = fetch.feed
                ?: return@withContext Resource.Error(rssService.describeError(fetch.error))
            val now = System.currentTimeMillis()
            val feed = RssFeed(
                id = UUID.randomUUID().toString(),
                title = title.trim().ifEmpty { parsed.title?.trim().orEmpty().ifEmpty { feedUrl } },
                description = parsed.description,
                feedUrl = feedUrl,
                urlMd5 = urlMd5,
                websiteUrl = parsed.link,
                imageUrl = parsed.image?.url,
                lastUpdated = now,
                etag = fetch.etag,
                lastModified = fetch.lastModified,
                lastCheckedAt = now
            )
            // The feed row is inserted before its articles so that the unread recount inside
            // saveNewArticles has a row to write to.
            rssFeedDao.insert(feed)
            Resource.Success(saveNewArticles(feed, parsed))
        } catch (e: Exception) {
            Resource.Error(e.message ?: "添加失败，请稍后重试", e)
        }
    }

    /** 退订：删除源及其全部文章（含收藏）。 */
    suspend fun deleteFeed(id: String) {
        // Articles are deleted first, then the feed, so favourites go too. No recount is needed
        // because the feed row itself is removed.
        articleDao.deleteAllFromFeed(id)
        rssFeedDao.deleteById(id)
    }

    /** 重新抓取一个源；返回新增文章数。 */
    suspend fun synchronizeFeed(feedId: String): Resource<Int> {
        // A missing feed is reported before any network call. The try covers only the fetch path.
        val feed = rssFeedDao.getFeedById(feedId) ?: return Resource.Error("订阅源不存在")
        return try {
            fetchAndSaveArticles(feed)
        } catch (e: Exception) {
            Resource.Error(e.message ?: "抓取失败", e)
        }
    }

    /**
     * 条件请求抓取 [feed]（带上次的 ETag / Last-Modified）：304 时不入库；成功时按链接 MD5
     * 存入新文章并更新校验器与未读数。每次都用 [RssFeedDao.updateHealth] 记下检查时间与错误。
     * 返回新增文章数。
     */
    suspend fun fetchAndSaveArticles(feed: RssFeed): Resource<Int> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val fetch = rssService.fetchFeed(feed.feedUrl, feed.etag, feed.lastModified)
        if (fetch.notModified) {
            // A not-modified reply still counts as a successful check. The health record gets the
            // time and a null error, while validators and articles stay unchanged.
            rssFeedDao.updateHealth(feed.id, now, null)
            return@withContext Resource.Success(0)
        }
        val parsed = fetch.feed
        if (parsed == null) {
            val message = rssService.describeError(fetch.error)
            // The described error is both stored as the feed's health and returned, so both carry
            // the same text.
            rssFeedDao.updateHealth(feed.id, now, message)
            return@withContext Resource.Error(message)
        }
        val count = saveNewArticles(feed, parsed)
        // The row is reloaded so the copy starts from what saveNewArticles left, including the
        // refreshed unread count, rather than from the argument. If the row is gone, the argument
        // is used instead.
        val stored = rssFeedDao.getFeedById(feed.id) ?: feed
        rssFeedDao.update(
            stored.copy(
                etag = fetch.etag,
                lastModified = fetch.lastModified,
                lastUpdated = now,
                lastCheckedAt = now,
                lastError = null
            )
        )
        Resource.Success(count)
    }

    /** 分批并发同步全部源；返回新增文章总数。 */
    suspend fun syncAllRssFeeds(): Resource<Int> = withContext(Dispatchers.IO) {
        try {
            val feeds = rssFeedDao.getAllFeedsSync()
            var total = 0
            // Batches run one after another, and each call's per-feed counts are summed into the
            // total. For example, 12 feeds form batches of 5, 5 and 2.
            for (batch in feeds.chunked(SYNC_BATCH_SIZE)) {
                total += syncFeedBatch(batch, this@RssRepository).sum()
            }
            Resource.Success(total)
        } catch (e: Exception) {
            Resource.Error(e.message ?: "同步RSS源失败", e)
        }
    }

    /**
     * 全量同步节流：距上一轮不足 [minGapMs] 返回 false；否则占下本轮并返回 true。
     */
    fun tryAcquireFullSyncSlot(minGapMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastFullSyncAt.get()
        // Example with minGapMs 60000 and last at 1000: at now 30000 the gap is 29000, so the
        // result is false. At now 61000 the gap passes and the CAS swaps 1000 for 61000. If
        // another caller moved last first, the CAS fails and this call gets false, so one caller
        // wins each slot. The initial 0 lets the first call pass.
        return now - last >= minGapMs && lastFullSyncAt.compareAndSet(last, now)
    }

    suspend fun markAllArticlesReadInFeed(id: String) {
        // The recount follows the bulk update so the stored unread number matches what the DAO now
        // reports.
        articleDao.setAllReadInFeed(id)
        refreshUnreadCount(id)
    }

    suspend fun getUnreadCountForFeed(id: String): Int = articleDao.getUnreadCountForFeed(id)

    // ---- 文章 ----

    suspend fun getLatestUnreadArticles(limit: Int): List<Article> = articleDao.getLatestUnreadArticles(limit)

    suspend fun getLatestUnreadArticlesByFeedId(feedId: String, limit: Int): List<Article> =
        articleDao.getLatestUnreadArticlesByFeedId(feedId, limit)

    suspend fun getArticleByLinkMd5(md5: String): Article? = articleDao.getArticleByLinkMd5(md5)

    /** 标记已读并刷新所属源的未读数。 */
    suspend fun markArticleAsRead(id: String) {
        articleDao.setRead(id, true)
        // The article is reread only to find its feed. An unknown id or a null feedId skips the
        // recount.
        articleDao.getArticleById(id)?.feedId?.let { refreshUnreadCount(it) }
    }

    suspend fun toggleArticleFavorite(id: String, favorite: Boolean) = articleDao.setFavorite(id, favorite)

    suspend fun updateArticleContent(id: String, html: String) = articleDao.updateContent(id, html)

    suspend fun updateArticlePublishDate(id: String, publishDate: Long) = articleDao.updatePublishDate(id, publishDate)

    /** 写回正文加载状态；[content] / [imageUrl] 为 null 时沿用原值。 */
    suspend fun updateArticleLoadingStatus(
        articleId: String,
        isFullyLoaded: Boolean,
        content: String?,
        imageUrl: String?,
        loadingFailed: Boolean = false
    ) {
        // An unknown id is ignored silently.
        val article = articleDao.getArticleById(articleId) ?: return
        articleDao.update(
            article.copy(
                isFullyLoaded = isFullyLoaded,
                content = content ?: article.content,
                textContent = content?.let { HtmlText.toPlainText(it) } ?: article.textContent,
                imageUrl = imageUrl ?: article.imageUrl,
                loadingFailed = loadingFailed
            )
        )
    }

    /** 标题、正文纯文本、作者的关键词搜索，至多 [SEARCH_LIMIT] 条。 */
    suspend fun searchArticlesOnce(query: String): List<Article> = articleDao.searchArticlesOnce(query, SEARCH_LIMIT)

    fun getFavoriteArticles(): LiveData<List<Article>> = articleDao.getFavoriteArticles()

    fun searchFavoriteArticles(query: String): LiveData<List<Article>> =
        articleDao.searchFavoriteArticles(query, SEARCH_LIMIT)

    suspend fun getArticlesCount(): Int = articleDao.getArticlesCount()

    /** 清除已读且未收藏的文章；返回删除数。 */
    suspend fun deleteReadUnfavoritedArticles(): Int = articleDao.deleteAllReadUnfavorited()

    /** 删除早于 [days] 天的未收藏文章并重算未读数；返回删除数。 */
    suspend fun purgeExpiredArticles(days: Int): Int =
        com.evvivio.android.data.repository.purgeExpiredArticles(days, this)

    // ---- 默认订阅包 ----

    /** 读取内置默认订阅包。 */
    suspend fun getDefaultFeedInfos(): List<FeedInfo> = withContext(Dispatchers.IO) {
        // A missing asset or malformed JSON throws here. Inside loadDefaultFeeds this surfaces as
        // ImportProgress.Failed through the catch operator.
        context.assets.open(DEFAULT_FEEDS_ASSET).bufferedReader().use { reader ->
            Gson().fromJson(reader, Array<FeedInfo>::class.java).toList()
        }
    }

    /** 分批导入默认订阅包并报告进度；已订阅的源跳过。 */
    fun loadDefaultFeeds(): Flow<ImportProgress> = flow {
        emit(ImportProgress.Start)
        val feeds = getDefaultFeedInfos()
        emit(ImportProgress.TotalCount(feeds.size))
        // The counters are atomic because feeds in a batch are imported concurrently and update
        // them from several coroutines.
        val importedCount = AtomicInteger(0)
        val completedCount = AtomicInteger(0)
        val mutex = Mutex()
        // coroutineScope returns only after every child started in it has finished, so Complete is
        // emitted after all batches are done.
        coroutineScope {
            for (batch in feeds.chunked(IMPORT_BATCH_SIZE)) {
                importFeedBatch(batch, this@RssRepository, importedCount, completedCount, mutex, this@flow, feeds)
            }
        }
        emit(ImportProgress.Complete(importedCount.get()))
    }.catch { e ->
        emit(ImportProgress.Failed(e.message ?: "导入默认订阅源失败"))
    }

    // ---- 内部 ----

    /** 把解析结果中库里没有的文章（按链接 MD5）存入，并刷新源的未读数；返回新增数。 */
    private suspend fun saveNewArticles(feed: RssFeed, parsed: SyndFeed): Int {
        val fetchDate = Date()
        // Example: 10 parsed items, 2 with no link, 2 sharing one link and 3 already stored go 10
        // → 8 → 7 → 4, so 4 are inserted and 4 is returned. distinctBy keeps the first of each
        // link.
        val fresh = rssService.toRssItems(parsed, loadFullContent = true)
            .mapNotNull { toArticle(feed.id, it, fetchDate) }
            .distinctBy { it.linkMd5 }
            .filterNot { articleDao.articleExistsByLinkMd5(it.linkMd5) }
        if (fresh.isNotEmpty()) articleDao.insertAll(fresh)
        // The recount runs even when nothing new was inserted.
        refreshUnreadCount(feed.id)
        return fresh.size
    }

    /** 条目 → 文章；没有链接的条目丢弃。没有发布时间时用抓取时间。 */
    private fun toArticle(feedId: String, item: RssService.RssItem, fetchDate: Date): Article? {
        val link = item.link?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Blank HTML counts as no content. The article is then marked not fully loaded, and its
        // search text comes from the description.
        val content = item.content?.takeIf { it.isNotBlank() }
        return Article(
            id = UUID.randomUUID().toString(),
            feedId = feedId,
            title = item.title?.trim().orEmpty(),
            description = item.description,
            content = content,
            textContent = HtmlText.toPlainText(content ?: item.description.orEmpty()),
            link = link,
            linkMd5 = MD5Util.generateMD5(link),
            author = item.author,
            publishDate = item.publishDate ?: fetchDate,
            fetchDate = fetchDate,
            imageUrl = item.imageUrl,
            isFullyLoaded = content != null
        )
    }

    private suspend fun refreshUnreadCount(feedId: String) {
        // The count is recomputed from the article table and written whole to the feed row, not
        // adjusted by a delta.
        rssFeedDao.updateUnreadCount(feedId, articleDao.getUnreadCountForFeed(feedId))
    }
}
