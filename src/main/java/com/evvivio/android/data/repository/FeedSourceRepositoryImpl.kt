/*
 * Serves feed sources from an in-memory list of five generated entries, running each call on the
 * IO dispatcher so callers suspend as they would for real storage. Lookups search that fixed list,
 * while adding builds a source from a URL without changing the list.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.FeedSource
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The list is built once per instance, so the random unread counts of 0 to 9 stay the same across
 * calls.
 */
@Singleton
class FeedSourceRepositoryImpl @Inject constructor() : FeedSourceRepository {

    // 模拟的数据源，用于演示
    private val dummySources = List(5) { index ->
        FeedSource(
            id = (index + 1).toLong(),
            title = "订阅源 ${index + 1}",
            description = "这是订阅源 ${index + 1} 的描述",
            feedUrl = "https://example.com/feed/${index + 1}",
            siteUrl = "https://example.com/${index + 1}",
            iconUrl = "https://picsum.photos/100/100?random=${index + 1}",
            category = when (index % 3) {
                // Categories cycle by index modulo 3, so ids 1 and 4 are 科技, ids 2 and 5 are 新闻,
                // and id 3 is 娱乐.
                0 -> "科技"
                1 -> "新闻"
                else -> "娱乐"
            },
            language = "zh-CN",
            createdAt = Date(System.currentTimeMillis() - (index * 24 * 60 * 60 * 1000)),
            updatedAt = Date(),
            unreadCount = (Math.random() * 10).toInt()
        )
    }

    override suspend fun getAllFeedSources(): List<FeedSource> = withContext(Dispatchers.IO) {
        dummySources
    }
    
    override suspend fun getFeedSourceById(id: Long): FeedSource? = withContext(Dispatchers.IO) {
        // Returns null when no id matches, such as any id outside 1 to 5.
        dummySources.find { it.id == id }
    }

    override suspend fun addFeedSource(feedUrl: String): FeedSource = withContext(Dispatchers.IO) {
        // 模拟添加订阅源
        val newId = (dummySources.maxByOrNull { it.id }?.id ?: 0) + 1
        FeedSource(
            id = newId,
            title = "新订阅源 $newId",
            description = "从 $feedUrl 添加的新订阅源",
            feedUrl = feedUrl,
            siteUrl = feedUrl.replace("/feed", ""),
            iconUrl = "https://picsum.photos/100/100?random=$newId",
            category = "未分类",
            language = "zh-CN",
            createdAt = Date(),
            updatedAt = Date(),
            unreadCount = 0
        )
    }

    override suspend fun updateFeedSource(feedSource: FeedSource) = withContext(Dispatchers.IO) {
    }

    override suspend fun deleteFeedSource(feedSource: FeedSource) = withContext(Dispatchers.IO) {
    }
    
    override suspend fun getFeedSourcesByCategory(category: String): List<FeedSource> = withContext(Dispatchers.IO) {
        // Category text must match exactly; an unknown category gives an empty list.
        dummySources.filter { it.category == category }
    }
}
