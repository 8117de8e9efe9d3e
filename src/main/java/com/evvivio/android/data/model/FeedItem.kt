/*
 * One feed entry with its reading state; flags, read position and categories default to empty, and
 * fetchDate defaults to the time of creation.
 */
package com.evvivio.android.data.model

import java.util.Date

data class FeedItem(
    val id: String,
    
    val title: String,
    
    val description: String?,
    
    val content: String?,
    
    val link: String,
    
    val imageUrl: String?,
    
    val pubDate: Date?,
    
    val author: String?,
    
    val feedSourceId: Long,

    val isRead: Boolean = false,
    
    val isFavorite: Boolean = false,
    
    val isBookmarked: Boolean = false,
    
    val lastReadPosition: Int = 0,
    
    val categories: List<String> = emptyList(),
    
    val fetchDate: Date = Date()
) {
    /**
     * Because this sits outside the constructor, equals, hashCode and copy ignore it, and a copy
     * starts with null.
     */
    var feedSource: FeedSource? = null
}
