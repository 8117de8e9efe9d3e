/*
 * Builds the lazy-list item lambda for the lead slot, which draws the first article as an
 * HbPickLead with 20dp horizontal and 18dp top and bottom padding.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvivio.android.data.model.DailySelectionArticle

/**
 * items.first() throws on an empty list, so this item may only be added when items holds at least
 * one article.
 */
internal fun ArticleLeadItem(
    items: List<DailySelectionArticle>,
    readUrls: Set<String>,
    onOpen: (DailySelectionArticle) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val first = items.first()
    HbPickLead(
        article = first,
        read = items.first().url in readUrls,
        onClick = onOpen,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(top = 18.dp, bottom = 18.dp),
    )
}
