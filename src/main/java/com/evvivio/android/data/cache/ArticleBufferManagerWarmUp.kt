package com.evvivio.android.data.cache

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * 静默预热；非强制时先等待片刻再执行。
 */
suspend fun ArticleBufferManager.warmUp(force: Boolean, currentFeedId: String?) {
    try {
        // Forced runs start at once; others wait 1200 ms first.
        if (!force) delay(1200L)
        runWarmUp(currentFeedId)
    } catch (e: CancellationException) {
        // Cancellation, including during the delay, still propagates.
        throw e
    } catch (e: Exception) {
        // 预热失败仅记录，不向上抛出。
        Log.d(TAG, "静默预热中断：${e.message}")
    }
}
