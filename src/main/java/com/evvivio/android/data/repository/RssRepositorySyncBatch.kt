/*
 * Fetches every feed of one batch concurrently on the IO dispatcher, turns each outcome into a
 * SyncResult, then emits them to the collector in batch order. The counters and mutex come from
 * the caller, so counts add up across all batches that share them.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.util.Resource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 批量处理单个同步批次
 */
internal suspend fun CoroutineScope.syncFeedBatch(
    batch: List<RssFeed>,
    repository: RssRepository,
    totalNewArticles: AtomicInteger,
    completedCount: AtomicInteger,
    mutex: Mutex,
    collector: FlowCollector<RssRepository.SyncProgress>,
    feeds: List<RssFeed>
) {
    // Each async body returns a SyncResult instead of throwing, so awaiting it does not fail for
    // an exception caught here.
    val deferreds = batch.map { feed ->
        async(Dispatchers.IO) {
            val result = try {
                val fetchResult = repository.fetchAndSaveArticles(feed)
                // An Error Resource is reported as the feed's Error; any other non-Success counts
                // as zero new articles.
                val newCount = when (fetchResult) {
                    is Resource.Success -> fetchResult.data
                    is Resource.Error -> return@async RssRepository.SyncResult.Error(feed.title, fetchResult.message)
                    else -> 0
                }
                totalNewArticles.addAndGet(newCount)
                RssRepository.SyncResult.Success(feed.title, newCount)
            } catch (e: Exception) {
                RssRepository.SyncResult.Error(feed.title, e.message ?: "未知错误")
            } finally {
                // This runs on success, Resource error and exception alike, so each feed counts
                // once as completed.
                completedCount.incrementAndGet()
            }
            result
        }
    }

    // Awaiting in list order means a slow early feed holds back emissions for faster ones after
    // it.
    deferreds.forEach { deferred ->
        val result = deferred.await()
        // 使用 Mutex 确保只有一个协程向 Flow 发送
        mutex.withLock {
            when (result) {
                is RssRepository.SyncResult.Success -> {
                    // completedCount is read at emit time, so it can include feeds not yet
                    // emitted: if three feeds finish before the first await returns, the first
                    // Progress already shows 3.
                    collector.emit(RssRepository.SyncProgress.Progress(
                        completedCount.get(),
                        feeds.size,
                        feedTitle = result.feedTitle,
                        articleCount = result.articleCount
                    ))
                }
                is RssRepository.SyncResult.Error -> {
                    collector.emit(RssRepository.SyncProgress.Error(
                        feedTitle = result.feedTitle,
                        errorMessage = result.errorMessage
                    ))
                }
            }
        }
    }
}
