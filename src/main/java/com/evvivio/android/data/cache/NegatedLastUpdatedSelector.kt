/*
 * Returns a feed's negated lastUpdated, so ascending sorts list the largest lastUpdated first.
 */
package com.evvivio.android.data.cache

import com.evvivio.android.data.model.RssFeed

internal object NegatedLastUpdatedSelector : Function1<RssFeed, Long> {
    override fun invoke(feed: RssFeed) = -feed.lastUpdated
}
