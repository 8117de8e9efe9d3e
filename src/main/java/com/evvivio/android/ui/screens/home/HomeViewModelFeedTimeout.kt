/*
 * Runs the counted feed sync under a time limit and turns a timeout or an exception into an Error
 * result that names the feed or carries the message.
 */
package com.evvivio.android.ui.screens.home

import android.util.Log

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.util.Resource

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun HomeViewModel.syncFeedWithTimeout(feed: RssFeed, totalNewArticles: Ref.IntRef): Resource<Int> {
    return try {
        // 30000 ms gives each feed 30 seconds; a null result means the time ran out.
        withTimeoutOrNull(30000) { syncFeedCounted(feed, totalNewArticles) }
            ?: Resource.Error("同步超时: ${feed.title}")
    } catch (e: Exception) {
        Log.e(TAG, "同步源失败: ${feed.title}", e)
        Resource.Error("同步失败: ${e.message}")
    }
}
