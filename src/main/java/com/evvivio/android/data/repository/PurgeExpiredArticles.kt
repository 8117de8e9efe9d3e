/*
 * Deletes articles older than the given number of days, then recounts each feed's unread total if
 * anything was removed.
 */
package com.evvivio.android.data.repository

internal suspend fun purgeExpiredArticles(days: Int, repository: RssRepository): Int {
    if (days <= 0) return 0
    // The 24L literal makes the product Long, so a large day count cannot overflow Int.
    val cutoff = System.currentTimeMillis() - (days * 24L * 3600 * 1000)
    val deleted = repository.articleDao.deleteOlderThan(cutoff)
    if (deleted > 0) {
        repository.rssFeedDao.getAllFeedsSync().forEach { feed ->
            val unread = repository.articleDao.getUnreadCountForFeed(feed.id)
            repository.rssFeedDao.updateUnreadCount(feed.id, unread)
        }
    }
    return deleted
}
