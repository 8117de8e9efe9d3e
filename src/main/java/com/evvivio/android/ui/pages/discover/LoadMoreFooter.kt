/*
 * Builds the load-more footer, passing state.loadingMore as HbLoadMore's loading flag and
 * forwarding onLoadMore unchanged.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun LoadMoreFooter(
    state: HbCategoryList,
    onLoadMore: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    HbLoadMore(
        loading = state.loadingMore,
        onLoadMore = onLoadMore,
    )
}
