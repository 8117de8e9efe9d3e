/*
 * Imports a batch of feeds concurrently and reports each outcome to a progress flow.
 * importFeedBatch starts one IO-dispatched job per feed through importFeedResult, which skips
 * feeds already subscribed, calls addFeed for the rest and advances the shared counters. Results
 * are then awaited in batch order and turned into Progress or Error events, while the mutex keeps
 * emits from several batches that share one collector from overlapping.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.repository.RssRepository.FeedInfo
import com.evvivio.android.data.repository.RssRepository.ImportProgress
import com.evvivio.android.data.repository.RssRepository.ImportResult
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.importFeedBatch(
    batch: List<FeedInfo>,
    repository: RssRepository,
    importedCount: AtomicInteger,
    completedCount: AtomicInteger,
    mutex: Mutex,
    collector: FlowCollector<ImportProgress>,
    rssFeeds: List<FeedInfo>
) {
    // Every feed's import is started before any is awaited, so the whole batch runs in parallel on
    // the IO pool.
    val deferreds = batch.map { feedInfo ->
        async(Dispatchers.IO) {
            importFeedResult(feedInfo, repository, importedCount, completedCount)
        }
    }

    // Awaiting in list order makes events come out in batch order, even when a later feed finishes
    // first.
    for (deferred in deferreds) {
        val result = deferred.await()
        mutex.withLock {
            when (result) {
                is ImportResult.Success -> {
                    // current reads the shared counter at emit time, so it can already count feeds
                    // that finished after this one; if 3 of 5 are done, the first feed's event
                    // reports 3.
                    collector.emit(
                        ImportProgress.Progress(
                            current = completedCount.get(),
                            total = rssFeeds.size,
                            feedTitle = result.title,
                            articleCount = result.articleCount,
                            alreadyExists = result.alreadyExists
                        )
                    )
                }
                is ImportResult.Error -> {
                    collector.emit(
                        ImportProgress.Error(
                            feedTitle = result.title,
                            message = result.errorMessage
                        )
                    )
                }
            }
        }
    }
}

/**
 * Imports one pack feed: a feed already subscribed (same URL MD5) counts as done without a fetch;
 * otherwise [RssRepository.addFeed] fetches and stores it. [importedCount] counts newly added
 * feeds, [completedCount] every feed handled, failed ones included.
 */
internal suspend fun importFeedResult(
    feedInfo: FeedInfo,
    repository: RssRepository,
    importedCount: AtomicInteger,
    completedCount: AtomicInteger
): ImportResult {
    val title = feedInfo.title.trim()
    return try {
        // The URL is trimmed before hashing, so surrounding whitespace cannot hide an existing
        // subscription, while addFeed still receives the untrimmed URL.
        if (repository.rssFeedDao.feedExistsByUrlMd5(MD5Util.generateMD5(feedInfo.feedUrl.trim()))) {
            ImportResult.Success(title, 0, alreadyExists = true)
        } else {
            when (val result = repository.addFeed(title, feedInfo.feedUrl)) {
                is Resource.Success -> {
                    importedCount.incrementAndGet()
                    ImportResult.Success(title, result.data, alreadyExists = false)
                }
                is Resource.Error -> ImportResult.Error(title, result.message)
                Resource.Loading -> ImportResult.Error(title, "导入失败")
            }
        }
    } catch (e: Exception) {
        ImportResult.Error(title, e.message ?: "导入失败")
    } finally {
        // This runs after success, error and caught exception alike, so every handled feed
        // advances the progress count.
        completedCount.incrementAndGet()
    }
}
