/*
 * Drives pagination for the reading list: invoke suspends while its coroutine lives, watching the
 * last visible row index and asking the view model for more articles near the end.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.screens.home.HomeViewModel

// Loads more articles once the user scrolls within 3 rows of the end of the list.
internal class HbReadingPageLoadMore(
    private val listState: LazyListState,
    private val visible: List<Article>,
    private val viewModel: HomeViewModel,
    private val bufferEnd: State<Boolean>,
) {
    suspend fun invoke() {
        // Emits only when the index changes, and an empty layout yields 0; for example, with 20
        // articles, index 17 meets 20 - 3 and triggers a load.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                if (lastVisible >= visible.size - 3 && !bufferEnd.value) {
                    // bufferEnd is read on each emission, so loading stops once it turns true.
                    viewModel.loadMoreArticles()
                }
            }
    }
}
