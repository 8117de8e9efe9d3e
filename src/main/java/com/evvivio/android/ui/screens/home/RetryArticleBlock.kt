/*
 * Resets one article's stored status to not fully loaded and not failed, keeping its content and
 * image URL; a failure is logged and not rethrown.
 */
package com.evvivio.android.ui.screens.home

import android.util.Log

import com.evvivio.android.data.model.Article

class RetryArticleBlock(
    private val model: HomeViewModel,
    private val articleId: String,
    private val article: Article
) {
    suspend operator fun invoke(): Any =
        try {
            model.bufferManager.updateArticleLoadingStatus(
                articleId, false, article.content, article.imageUrl, false
            )
        } catch (e: Exception) {
            Log.e(model.TAG, "重置文章加载状态失败", e)
        }
}
