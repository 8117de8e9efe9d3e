/*
 * Refreshes the whole article cache, then reopens the all-articles view and returns its first
 * page.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.Article

class ArticleListBlock(
    private val model: HomeViewModel
) {
    suspend operator fun invoke(): List<Article> {
        model.bufferManager.refreshArticleCache()
        return model.bufferManager.activateFeed(null)
    }
}
