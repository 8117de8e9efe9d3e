/*
 * Syncs one feed and returns how many articles it saved, counting any non-success result as 0.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.util.Resource

internal suspend fun syncFeedArticleCount(repository: RssRepository, feed: RssFeed): Int {
    val result = repository.fetchAndSaveArticles(feed)
    return if (result is Resource.Success) result.data else 0
}
