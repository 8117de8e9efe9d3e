/*
 * The window is derived from the scroll position, and one view model call covers every article
 * that is not fully loaded.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.lazy.LazyListState
import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.screens.home.HomeViewModel

/**
 * 화면에 보이는 범위 주변 기사 중 본문이 없는 것을 한 배치로 미리 받아두기.
 */
internal fun prefetchVisibleArticles(
    listState: LazyListState,
    visible: List<Article>,
    viewModel: HomeViewModel,
) {
    val firstVisible = listState.firstVisibleItemIndex
    // The window runs from two items above the first visible index to fifteen past it, clamped to
    // the list; for example, firstVisible 1 with size 10 gives indices 0 until 10.
    val baseIdx = (firstVisible - 2).coerceAtLeast(0)
    val endIdx = (firstVisible + 15).coerceAtMost(visible.size)
    // An empty or inverted window, such as for an empty list, returns before subList.
    if (baseIdx >= endIdx) return
    val needBatch = visible.subList(baseIdx, endIdx)
        .filter { !it.isFullyLoaded }
    if (needBatch.isNotEmpty()) viewModel.batchLoadArticleContent(needBatch)
}
