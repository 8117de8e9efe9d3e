/*
 * Syncs each given feed concurrently, one async per feed inside coroutineScope, and returns the
 * per-feed results in input order. Each one delegates to the view model's syncFeedWithTimeout with
 * the shared new-article counter; if one throws, coroutineScope cancels the others and rethrows.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.util.Resource

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class SyncFeedsBlock(
    private val feedsToSync: List<RssFeed>,
    private val model: HomeViewModel,
    private val totalNewArticles: Ref.IntRef
) {
    suspend operator fun invoke(): List<Resource<Int>> = coroutineScope {
        feedsToSync.map { feed ->
            async { syncFeed(feed, model, totalNewArticles) }
        }.awaitAll()
    }
}

/**
 * One feed of [SyncFeedsBlock]: synchronised with its 30 s timeout, its new articles counted into
 * [totalNewArticles].
 */
private suspend fun syncFeed(
    feed: RssFeed,
    model: HomeViewModel,
    totalNewArticles: Ref.IntRef
): Resource<Int> = model.syncFeedWithTimeout(feed, totalNewArticles)
