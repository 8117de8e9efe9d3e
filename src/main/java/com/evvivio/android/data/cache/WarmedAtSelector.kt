/*
 * Looks up each feed's warmedAtOf value from the given manager by feed id.
 */
package com.evvivio.android.data.cache

import com.evvivio.android.data.model.RssFeed

internal class WarmedAtSelector(private val manager: ArticleBufferManager) : Function1<RssFeed, Long> {
    override fun invoke(feed: RssFeed) = manager.warmedAtOf(feed.id)
}
