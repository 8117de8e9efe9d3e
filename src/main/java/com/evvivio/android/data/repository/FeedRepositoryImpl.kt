/*
 * Serves a fixed list of ten feed items that is built once, when the repository is created, and
 * kept in memory. Each read runs on the IO dispatcher and returns, shuffles, searches or filters
 * that same list. Because the class is a singleton, all callers share these items and their
 * timestamps.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.FeedItem
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class FeedRepositoryImpl @Inject constructor() : FeedRepository {
    
    /**
     * Each field comes from the index. For example, item 4 gets source 1 + 4 % 3 = 2 and a publish
     * time four hours before creation. It has no image because 4 % 3 is not zero, and neither flag
     * is set.
     */
    private val dummyFeeds = (0 until 10).map { index ->
        FeedItem(
            id = "feed_$index",
            title = "Feed标题 $index",
            description = "这是一个示例Feed描述，介绍了这篇文章的主要内容。这是第 $index 篇文章。",
            content = "这是文章的详细内容...",
            link = "https://example.com/article/$index",
            imageUrl = if (index % 3 == 0) "https://picsum.photos/300/200?random=$index" else null,
            pubDate = Date(System.currentTimeMillis() - index * 3600000L),
            author = "作者 $index",
            feedSourceId = 1L + index % 3L,
            isRead = false,
            isBookmarked = index % 5 == 0,
            isFavorite = index % 7 == 0
        )
    }
    
    override suspend fun getLatestFeeds(): List<FeedItem> = withContext(Dispatchers.IO) {
        dummyFeeds
    }
    
    override suspend fun refreshFeeds(): List<FeedItem> = withContext(Dispatchers.IO) {
        // Returns a new list in random order, so later calls still see the stored order.
        dummyFeeds.shuffled()
    }
    
    override suspend fun getFeedById(id: String): FeedItem? = withContext(Dispatchers.IO) {
        // Yields null when no id matches.
        dummyFeeds.find { it.id == id }
    }
    
    override suspend fun getFeedsBySource(sourceId: Long): List<FeedItem> = withContext(Dispatchers.IO) {
        dummyFeeds.filter { it.feedSourceId == sourceId }
    }
    
    override suspend fun markAsRead(feedId: String) = withContext(Dispatchers.IO) {
        // 模拟标记为已读
    }
    
    override suspend fun markAsBookmark(feedId: String, isBookmarked: Boolean) = withContext(Dispatchers.IO) {
        // 模拟标记为收藏
    }
    
    override suspend fun markAsFavorite(feedId: String, isFavorite: Boolean) = withContext(Dispatchers.IO) {
        // 模拟标记为喜欢
    }
}
