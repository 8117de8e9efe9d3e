/*
 * Room database holding four tables (feeds, articles, read-status cache, article summaries), each
 * reached through an abstract DAO getter that Room generates. Converters supplies the Date and
 * string-list column mappings for all of them.
 */
package com.evvivio.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.evvivio.android.data.local.dao.ArticleDao
import com.evvivio.android.data.local.dao.ArticleSummaryDao
import com.evvivio.android.data.local.dao.ReadStatusCacheDao
import com.evvivio.android.data.local.dao.RssFeedDao
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.ArticleSummary
import com.evvivio.android.data.model.ReadStatusCache
import com.evvivio.android.data.model.RssFeed

/**
 * Room refuses an existing database file whose schema differs from version 1 unless the version is
 * raised and a migration is given.
 */
@Database(
    entities = [RssFeed::class, Article::class, ReadStatusCache::class, ArticleSummary::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class EvvivioDatabase : RoomDatabase() {
    
    abstract fun rssFeedDao(): RssFeedDao
    abstract fun articleDao(): ArticleDao
    abstract fun readStatusCacheDao(): ReadStatusCacheDao
    abstract fun articleSummaryDao(): ArticleSummaryDao
}
