package com.evvivio.android.data.local

import androidx.room.RoomDatabase
import com.evvivio.android.data.local.dao.ArticleDao
import com.evvivio.android.data.local.dao.ArticleSummaryDao
import com.evvivio.android.data.local.dao.ReadStatusCacheDao
import com.evvivio.android.data.local.dao.RssFeedDao

/**
 * Room supplies the implementations of these abstract accessors, and DAOs are obtained only
 * through them.
 */
abstract class EvvivioDatabase : RoomDatabase() {
    
    abstract fun rssFeedDao(): RssFeedDao
    abstract fun articleDao(): ArticleDao
    abstract fun readStatusCacheDao(): ReadStatusCacheDao
    abstract fun articleSummaryDao(): ArticleSummaryDao
}
