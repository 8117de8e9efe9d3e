/*
 * Click callback that stores its feed in the shared selection state and replaces any earlier
 * selection.
 */
package com.evvivio.android.ui.pages.feeds

import com.evvivio.android.data.model.RssFeed

/**
 * Select feed action.
 */
internal class SelectFeedAction(
    private val feed: RssFeed,
    private val selected: androidx.compose.runtime.MutableState<RssFeed?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = feed
    }
}
