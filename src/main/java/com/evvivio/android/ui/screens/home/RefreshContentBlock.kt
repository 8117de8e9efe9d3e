/*
 * Syncs every stored feed at once through SyncFeedsBlock and reports a failure to the sync status
 * on the main thread. In its finally block it clears the syncing flag on the main thread and warms
 * the buffer again for the selected feed.
 */
package com.evvivio.android.ui.screens.home

import android.util.Log

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshContentBlock(
    private val model: HomeViewModel
) {
    suspend operator fun invoke() {
        try {
            val feeds = model.rssRepository.getAllFeedsSync()
            // One shared counter is handed to every per-feed sync; its total is not read here.
            val totalNewArticles = Ref.IntRef()
            SyncFeedsBlock(feeds, model, totalNewArticles).invoke()
        } catch (e: Exception) {
            Log.e(model.TAG, "后台同步RSS源失败", e)
            withContext(Dispatchers.Main) {
                ReportSyncError(model, e).invoke()
            }
        } finally {
            // 无论同步成功与否，都清除同步标记并重新预热缓冲
            withContext(Dispatchers.Main) {
                ClearSyncingFlag(model).invoke()
            }
            model.bufferManager.warmUp(model._selectedFeedId.value, true)
        }
    }
}
