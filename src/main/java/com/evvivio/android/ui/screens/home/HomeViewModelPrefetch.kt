/*
 * Passes the given articles to the buffer manager's content prefetch and returns the Int it
 * reports.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.Article

internal suspend fun HomeViewModel.prefetchNeededArticles(needLoadArticles: List<Article>): Int {
    return bufferManager.prefetchContents(needLoadArticles)
}
