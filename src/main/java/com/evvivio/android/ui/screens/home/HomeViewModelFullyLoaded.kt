/*
 * Marks an article as fully loaded in the buffer manager, stores its content and image URL, and
 * returns the manager's Boolean result.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.Article

internal suspend fun HomeViewModel.markArticleFullyLoaded(articleId: String, article: Article): Boolean {
    return bufferManager.updateArticleLoadingStatus(
        articleId = articleId,
        isFullyLoaded = true,
        content = article.content,
        imageUrl = article.imageUrl
    )
}
