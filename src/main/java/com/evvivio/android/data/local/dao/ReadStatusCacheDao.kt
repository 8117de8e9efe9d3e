/*
 * Tracks which articles were read, keyed by url or by linkMd5, each with an optional expiry date.
 * A row counts as read while expiryDate is null or later than currentTime. Expired rows stay in
 * the table until deleteExpiredCache removes them. currentTime defaults to now, so callers pass it
 * only to check against another moment, and Dates reach SQLite as millisecond Longs through
 * Converters.
 */
package com.evvivio.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evvivio.android.data.model.ReadStatusCache
import java.util.Date

/**
 * Example: with expiryDate 1000 and currentTime 1000, isRead is false and deleteExpiredCache
 * deletes the row, because the checks use > and <=. Rows with a null expiry never expire and are
 * never removed by that cleanup. getReadStatusBatch leaves out linkMd5 values that have no row
 * instead of reporting them as false.
 */
@Dao
interface ReadStatusCacheDao {
    
    // 检查文章是否已读
    @Query("SELECT EXISTS(SELECT 1 FROM read_status_cache WHERE url = :url AND (expiryDate IS NULL OR expiryDate > :currentTime))")
    suspend fun isReadByUrl(url: String, currentTime: Date = Date()): Boolean

    // 按linkMd5检查文章是否已读
    @Query("SELECT EXISTS(SELECT 1 FROM read_status_cache WHERE linkMd5 = :linkMd5 AND (expiryDate IS NULL OR expiryDate > :currentTime))")
    suspend fun isReadByLinkMd5(linkMd5: String, currentTime: Date = Date()): Boolean
    
    // 批量检查已读状态
    @Query("SELECT linkMd5, (expiryDate IS NULL OR expiryDate > :currentTime) AS isRead FROM read_status_cache WHERE linkMd5 IN (:linkMd5List)")
    suspend fun getReadStatusBatch(linkMd5List: List<String>, currentTime: Date = Date()): List<ReadStatusResult>
    
    // 标记单篇已读
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(cache: ReadStatusCache)
    
    // 按URL删除缓存
    @Query("DELETE FROM read_status_cache WHERE url = :url")
    suspend fun deleteByUrl(url: String)
    
    // 按linkMd5删除缓存
    @Query("DELETE FROM read_status_cache WHERE linkMd5 = :linkMd5")
    suspend fun deleteByLinkMd5(linkMd5: String)
    
    // 清理过期缓存
    @Query("DELETE FROM read_status_cache WHERE expiryDate <= :currentTime")
    suspend fun deleteExpiredCache(currentTime: Date = Date())
    
    // 获取缓存统计信息
    @Query("SELECT COUNT(*) FROM read_status_cache")
    suspend fun getCacheCount(): Int
    
    // 获取过期缓存数量
    @Query("SELECT COUNT(*) FROM read_status_cache WHERE expiryDate <= :currentTime")
    suspend fun getExpiredCacheCount(currentTime: Date = Date()): Int
    
    // 按URL获取缓存
    @Query("SELECT * FROM read_status_cache WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): ReadStatusCache?
    
    // 按linkMd5获取缓存
    @Query("SELECT * FROM read_status_cache WHERE linkMd5 = :linkMd5 LIMIT 1")
    suspend fun getByLinkMd5(linkMd5: String): ReadStatusCache?
    
    // 清理所有缓存
    @Query("DELETE FROM read_status_cache")
    suspend fun clearAll()
}
