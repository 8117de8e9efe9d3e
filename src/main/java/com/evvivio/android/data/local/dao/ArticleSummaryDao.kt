/*
 * Stores one summary text per article linkMd5. upsert replaces a row with a conflicting key, and
 * contentFor returns null when nothing is stored.
 */
package com.evvivio.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evvivio.android.data.model.ArticleSummary

@Dao
interface ArticleSummaryDao {
    @Query("SELECT content FROM article_summaries WHERE linkMd5 = :linkMd5")
    suspend fun contentFor(linkMd5: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(summary: ArticleSummary)
}
