/*
 * Sets the sync status to an Error with the exception's message, or a fixed text when it has none;
 * setValue requires the main thread.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.util.Resource

class ReportSyncError(
    private val model: HomeViewModel,
    private val e: Exception
) {
    operator fun invoke() {
        model._syncStatus.value = Resource.Error(e.message ?: "同步失败")
    }
}
