/*
 * Synchronizes one feed through the repository and adds its new-article count to a counter the
 * caller supplies.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.util.Resource

import kotlin.jvm.internal.Ref

internal suspend fun HomeViewModel.syncFeedCounted(feed: RssFeed, totalNewArticles: Ref.IntRef): Resource<Int> {
    val result = rssRepository.synchronizeFeed(feed.id)
    if (result is Resource.Success) {
        // Only successes add to the counter; errors are returned unchanged.
        totalNewArticles.element += result.data
    }
    return result
}
