/*
 * Syncs a batch of feeds concurrently in the caller's scope and returns their article counts in
 * batch order.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RssFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.syncFeedBatch(
    batch: List<RssFeed>,
    repository: RssRepository
): List<Int> =
    batch.map { feed ->
        async { syncFeedArticleCount(repository, feed) }
    }.awaitAll()
