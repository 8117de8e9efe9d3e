package com.evvivio.android.data.local

import com.evvivio.android.data.model.RssFeed

/**
 * Returns the logo to display for an RSS feed: the feed's own [RssFeed.imageUrl]
 * when it is present and not blank, otherwise the bundled icon matched from
 * [RssFeed.feedUrl]; null when neither has a logo.
 */
fun feedLogoModel(feed: RssFeed?): String? {
    if (feed == null) return null
    // A blank imageUrl falls through to the bundled logo instead of showing nothing.
    return feed.imageUrl?.takeIf { it.isNotBlank() } ?: HbFeedLogos.uriFor(feed.feedUrl)
}
