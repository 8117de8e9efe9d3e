/*
 * Runs one background sync pass. It first checks that auto sync is on and that background data is
 * allowed, then asks the repository for a full-sync slot using a five-minute minimum gap. It then
 * syncs every stored feed concurrently, purges expired articles and, if enabled, posts a count of
 * new articles. Disabled or skipped runs report success, so WorkManager does not retry them;
 * blocked background data and unexpected errors report retry.
 */
package com.evvivio.android.data.sync

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.HbSyncNotifier
import com.evvivio.android.util.NetworkUtil
import com.evvivio.android.util.Resource
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 后台自动同步 Worker。
 *
 * 调度由 [HbSyncScheduler] 负责。
 */
@HiltWorker
class HbSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val rssRepository: RssRepository
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Settings are read again at run time, so turning sync off after the work was scheduled
        // ends the run as success instead of a failure.
        if (!HbSettings.autoSync(ctx) || HbSettings.syncIntervalMinutes(ctx) <= 0) {
            // 用户关闭了自动同步 → 直接成功退出（不报失败）
            return Result.success()
        }
        if (!NetworkUtil.allowBackgroundData(ctx)) {
            // 不允许后台数据 → 稍后重试
            return Result.retry()
        }
        // 距上一轮整批同步不足 MIN_GAP_MS 则跳过本次
        if (!rssRepository.tryAcquireFullSyncSlot(MIN_GAP_MS)) {
            return Result.success()
        }
        return try {
            val feeds = rssRepository.getAllFeedsSync()
            if (feeds.isEmpty()) {
                Result.success()
            } else {
                // Concurrent async blocks may add their counts from different threads, so the
                // total is kept atomically.
                val added = AtomicInteger(0)
                // 各源并发同步，单源超时 FEED_TIMEOUT_MS，单源失败只记日志
                coroutineScope {
                    feeds.map { f ->
                        async {
                            try {
                                // On timeout this returns null instead of throwing, so a slow feed
                                // adds nothing and the other feeds carry on.
                                withTimeoutOrNull(FEED_TIMEOUT_MS) {
                                    val r = rssRepository.synchronizeFeed(f.id)
                                    if (r is Resource.Success) {
                                        added.addAndGet(r.data)
                                    }
                                }
                            } catch (e: Exception) {
                                // Catching here keeps one feed's exception from cancelling its
                                // sibling coroutines inside coroutineScope.
                                Log.w(TAG, "同步源失败: ${f.title}", e)
                            }
                        }
                    }.awaitAll()
                }
                // Purging runs only after every feed has finished, failed or timed out.
                val days = HbSettings.retentionDays(ctx)
                rssRepository.purgeExpiredArticles(days)
                val n = added.get()
                // For example, feeds adding 3 and 2 articles give n = 5, and a notification is
                // posted only if sync notifications are on.
                if (n > 0 && HbSettings.syncNotify(ctx)) {
                    HbSyncNotifier.notifyNewArticles(ctx, n)
                }
                Result.success()
            }
        } catch (e: Exception) {
            // Errors from loading feeds, purging or notifying end in retry.
            Log.e(TAG, "后台同步异常", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "HbSyncWorker"
        /** 两轮整批同步之间的最小间隔：5 分钟 */
        private const val MIN_GAP_MS = 5 * 60 * 1000L
        /** 单源同步超时 30s */
        private const val FEED_TIMEOUT_MS = 30_000L
    }
}
