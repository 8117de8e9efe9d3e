/*
 * Declares the feed contract: load the latest feeds or those of one source, find a feed by id
 * (null if absent), set read, bookmark or favorite flags, and refresh.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.FeedItem

/**
 * 数据仓库接口
 */
interface FeedRepository {
    suspend fun getLatestFeeds(): List<FeedItem>
    suspend fun getFeedsBySource(sourceId: Long): List<FeedItem>
    suspend fun getFeedById(id: String): FeedItem?
    suspend fun markAsRead(feedId: String)
    suspend fun markAsBookmark(feedId: String, isBookmarked: Boolean)
    suspend fun markAsFavorite(feedId: String, isFavorite: Boolean)
    suspend fun refreshFeeds(): List<FeedItem>
}
