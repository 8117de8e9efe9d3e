/*
 * Sorts content cache map entries ascending by lastAccessed, so the entry with the smallest value
 * comes first.
 */
package com.evvivio.android.data.cache

class CleanCacheComparator : Comparator<Map.Entry<String, ArticleBufferManager.ContentCacheEntry>> {
    override fun compare(
        a: Map.Entry<String, ArticleBufferManager.ContentCacheEntry>,
        b: Map.Entry<String, ArticleBufferManager.ContentCacheEntry>
    ) = a.value.lastAccessed.compareTo(b.value.lastAccessed)
}
