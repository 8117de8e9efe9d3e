/*
 * Declares suspending operations to add, list, look up, filter by category, update and delete feed
 * sources; adding takes only a feed URL and returns the resulting source.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.FeedSource

interface FeedSourceRepository {
    suspend fun addFeedSource(feedUrl: String): FeedSource
    suspend fun getAllFeedSources(): List<FeedSource>
    suspend fun getFeedSourceById(id: Long): FeedSource?
    suspend fun getFeedSourcesByCategory(category: String): List<FeedSource>
    suspend fun updateFeedSource(feedSource: FeedSource)
    suspend fun deleteFeedSource(feedSource: FeedSource)
}
