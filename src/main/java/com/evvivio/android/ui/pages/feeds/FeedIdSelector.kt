package com.evvivio.android.ui.pages.feeds

import com.evvivio.android.data.model.RssFeed

/**
 * Key selector for feed list items.
 */
internal object FeedIdSelector : (RssFeed) -> Any {
    /**
     * Ids must be unique in the list, because duplicate lazy keys throw.
     */
    override fun invoke(feed: RssFeed): Any = feed.id
}
