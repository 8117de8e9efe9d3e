/*
 * Marks one article as read in the observable list by replacing it with a copy and publishing a
 * new list.
 */
package com.evvivio.android.ui.screens.home

// --- 辅助方法 ---

/** 更新文章列表中的已读状态 */
internal fun HomeViewModel.markArticleAsReadInList(articleId: String) {
    val currentList = _articles.value?.toMutableList() ?: mutableListOf()
    val articleIndex = currentList.indexOfFirst { it.id == articleId }
    // An unknown id publishes nothing, so observers see no change.
    if (articleIndex != -1) {
        currentList[articleIndex] = currentList[articleIndex].copy(isRead = true)
        _articles.value = currentList
    }
}
