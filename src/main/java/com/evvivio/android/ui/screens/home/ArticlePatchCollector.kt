/*
 * Turns each emitted article id into a one-article patch, taking the article from the buffer
 * manager's cached copy.
 */
package com.evvivio.android.ui.screens.home

import com.evvivio.android.data.model.Article

import kotlinx.coroutines.flow.FlowCollector

internal class ArticlePatchCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val updatedArticle = viewModel.bufferManager.cachedArticlesCopy.find { it.id == value }
        // Ids that are not in the cache are ignored.
        updatedArticle?.let { viewModel.patchArticles(listOf(it)) }
    }
}
