package com.evvivio.android.data.cache

import android.util.Log

import com.evvivio.android.data.model.Article

import java.util.concurrent.CancellationException

/**
 * 为尚未加载正文、未失败且未记录为缺失的文章补正文。
 *
 * 返回本次补齐的文章份数。
 */
suspend fun ArticleBufferManager.prefetchContents(articles: List<Article>): Int {
    val ids = articles
        .filter { !it.isFullyLoaded && !it.loadingFailed && !fillMisses.contains(it.id) }

    // 按源分组，同源文章一次补齐。
    val groups = ids.groupBy { it.feedId }
    var filled = 0
    groups.forEach { (feedId, list) ->
        // 过滤已被其他请求占用的文章，避免重复拉取。
        val pending = list.filter { inFlight.add(it.id) }
        if (pending.isEmpty()) return@forEach
        try {
            filled += fillContentsOfFeed(feedId, pending)
        } catch (e: CancellationException) {
            // Rethrow so cancellation stops the coroutine instead of being logged as a failure.
            throw e
        } catch (e: Exception) {
            // 后台补正文失败仅记录。
            Log.d(TAG, "补正文失败（源:$feedId）：${e.message}")
        } finally {
            // Release claims even on failure, or those ids would never be fetched again.
            pending.forEach { inFlight.remove(it.id) }
        }
    }
    return filled
}
