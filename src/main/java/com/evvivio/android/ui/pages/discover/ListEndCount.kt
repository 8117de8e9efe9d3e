/*
 * Builds the end-of-list footer; the count shown is items.size, the number of loaded articles, not
 * any server total.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvivio.android.data.model.DailySelectionArticle

internal fun ListEndCount(
    items: List<DailySelectionArticle>,
): @Composable LazyItemScope.() -> Unit = {
    HbListEnd(text = "已经到底了 · 共 ${items.size} 篇")
}
