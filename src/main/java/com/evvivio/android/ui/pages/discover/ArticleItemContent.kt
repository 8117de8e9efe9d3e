/*
 * Builds a lazy-list item lambda that draws the article at a given index as an HbPickItem, marked
 * read when its url is in readUrls.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvivio.android.data.model.DailySelectionArticle

/**
 * items[index] throws for an index outside items, so the list must declare at most items.size
 * indexed entries.
 */
internal fun ArticleItemContent(
    items: List<DailySelectionArticle>,
    readUrls: Set<String>,
    onOpen: (DailySelectionArticle) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val article = items[index]
    HbPickItem(
        article = article,
        read = article.url in readUrls,
        onClick = onOpen,
    )
}
