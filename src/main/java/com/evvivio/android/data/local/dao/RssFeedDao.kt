/*
 * Room access to the rss_feeds table: LiveData lists for display, which re-emit on any change to
 * the table, and suspend calls for lookups, inserts and narrow single-column updates. Feeds are
 * addressed by id or by urlMd5. Inserts replace a row on a key conflict. The UPDATE queries touch
 * only their named columns and change nothing for an unknown id.
 */
package com.evvivio.android.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evvivio.android.data.model.RssFeed

@Dao
interface RssFeedDao {
    
    /**
     * Most recently fetched feeds come first; feeds with equal lastFetched fall back to public
     * before private, then to title order.
     */
    @Query("SELECT * FROM rss_feeds ORDER BY lastFetched DESC, isPublic DESC, title ASC")
    fun getAllFeeds(): LiveData<List<RssFeed>>
    
    @Query("SELECT * FROM rss_feeds ORDER BY title ASC")
    fun getAllFeedsAlphabetically(): LiveData<List<RssFeed>>

    @Query("SELECT COUNT(*) FROM rss_feeds")
    suspend fun getFeedsCount(): Int

    /**
     * One-shot list in no set order.
     */
    @Query("SELECT * FROM rss_feeds")
    suspend fun getAllFeedsSync(): List<RssFeed>
    
    @Query("SELECT * FROM rss_feeds WHERE id = :id")
    suspend fun getFeedById(id: String): RssFeed?
    
    @Query("SELECT * FROM rss_feeds WHERE urlMd5 = :urlMd5")
    suspend fun getFeedByUrlMd5(urlMd5: String): RssFeed?
    
    // 检查RSS源是否存在（通过urlMd5）
    @Query("SELECT EXISTS(SELECT 1 FROM rss_feeds WHERE urlMd5 = :urlMd5)")
    suspend fun feedExistsByUrlMd5(urlMd5: String): Boolean
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rssFeed: RssFeed)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rssFeeds: List<RssFeed>)
    
    @Update
    suspend fun update(rssFeed: RssFeed)
    
    @Query("UPDATE rss_feeds SET unreadCount = :unreadCount WHERE id = :feedId")
    suspend fun updateUnreadCount(feedId: String, unreadCount: Int)

    /**
     * Writes both columns together, so passing a null error clears the last recorded failure.
     */
    @Query("UPDATE rss_feeds SET lastCheckedAt = :checkedAt, lastError = :error WHERE id = :id")
    suspend fun updateHealth(id: String, checkedAt: Long, error: String?)

    @Query("UPDATE rss_feeds SET isFavorite = :favorite WHERE id = :feedId")
    suspend fun setFavorite(feedId: String, favorite: Boolean)

    // 设置/清除单个RSS源的推送通知开关
    @Query("UPDATE rss_feeds SET notificationEnabled = :enabled WHERE id = :feedId")
    suspend fun setNotificationEnabled(feedId: String, enabled: Boolean)

    @Delete
    suspend fun delete(rssFeed: RssFeed)
    
    @Query("DELETE FROM rss_feeds WHERE id = :id")
    suspend fun deleteById(id: String)
    
    @Query("""
        SELECT * FROM rss_feeds 
        WHERE (:query IS NULL OR :query = '') 
        OR (title LIKE ('%' || :query || '%') 
        OR description LIKE ('%' || :query || '%') 
        OR feedUrl LIKE ('%' || :query || '%'))
        ORDER BY isPublic DESC, title ASC
    """)
    /**
     * A null or empty query returns every feed. Otherwise it is a substring match on title,
     * description or feedUrl, with public feeds listed first.
     */
    fun searchFeeds(query: String?): LiveData<List<RssFeed>>
}
