/*
 * Keeps a per-URL read flag in a local table keyed by the MD5 hash of the URL, so each method that
 * takes a URL hashes it first and then calls the DAO inside the IO dispatcher. Marking an article
 * as read writes a row that expires two days later. Single and batch lookups report false when the
 * DAO has no result for a hash. Cleanup, removal and statistics pass straight through to the DAO.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.local.dao.ReadStatusCacheDao
import com.evvivio.android.data.model.ReadStatusCache
import com.evvivio.android.util.MD5Util
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 阅读状态缓存仓库
 * 用于管理阅读状态缓存，缓存2天后过期
 */
@Singleton
class ReadStatusCacheRepository @Inject constructor(
    private val readStatusCacheDao: ReadStatusCacheDao
) {
    companion object {
        private const val CACHE_DURATION_DAYS = 2
        /**
         * 86,400,000 ms; the Long literal keeps later products in Long arithmetic.
         */
        private const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L
    }

    /**
     * 标记文章为已读并缓存状态
     */
    suspend fun markArticleAsRead(url: String): Unit = withContext(Dispatchers.IO) {
        val linkMd5 = MD5Util.generateMD5(url)
        // Int times Long gives Long, so 2 * 86,400,000 = 172,800,000 ms is added to the current
        // time without Int overflow.
        val expireTime = Date(System.currentTimeMillis() + CACHE_DURATION_DAYS * MILLIS_PER_DAY)
        
        val cache = ReadStatusCache(
            linkMd5 = linkMd5,
            url = url,
            isRead = true,
            cachedAt = Date(),
            lastRead = Date(),
            expireAt = expireTime
        )
        
        readStatusCacheDao.insertOrUpdate(cache)
    }

    /**
     * 检查文章是否已读（从缓存）
     */
    suspend fun isArticleRead(url: String): Boolean = withContext(Dispatchers.IO) {
        val linkMd5 = MD5Util.generateMD5(url)
        // A null from the DAO, meaning no stored status, becomes false.
        readStatusCacheDao.isReadByLinkMd5(linkMd5) ?: false
    }

    /**
     * 批量获取文章阅读状态
     */
    suspend fun getReadStatusBatch(urls: List<String>): Map<String, Boolean> = withContext(Dispatchers.IO) {
        val linkMd5List = urls.map { MD5Util.generateMD5(it) }
        val results = readStatusCacheDao.getReadStatusBatch(linkMd5List)
        
        // DAO results carry only the hash, so this map lets each requested URL be matched back by
        // re-hashing it below; duplicate URLs in the input collapse to one key in the returned
        // map.
        val resultMap = mutableMapOf<String, Boolean>()
        results.forEach { result ->
            resultMap[result.linkMd5] = result.isRead
        }
        
        // 为未找到的URL返回false
        urls.associateWith { url ->
            resultMap[MD5Util.generateMD5(url)] ?: false
        }
    }

    /**
     * 清理过期的缓存
     */
    suspend fun cleanExpiredCache(): Unit = withContext(Dispatchers.IO) {
        readStatusCacheDao.deleteExpiredCache()
    }

    /**
     * 删除指定URL的缓存
     */
    suspend fun removeCache(url: String): Unit = withContext(Dispatchers.IO) {
        val linkMd5 = MD5Util.generateMD5(url)
        readStatusCacheDao.deleteByLinkMd5(linkMd5)
    }

    /**
     * 清空所有缓存
     */
    suspend fun clearAllCache(): Unit = withContext(Dispatchers.IO) {
        readStatusCacheDao.clearAll()
    }

    /**
     * 获取缓存统计信息
     */
    suspend fun getCacheStats(): CacheStats = withContext(Dispatchers.IO) {
        val totalCount = readStatusCacheDao.getCacheCount()
        val expiredCount = readStatusCacheDao.getExpiredCacheCount()
        // The two counts come from separate queries, so validCount is only as consistent as they
        // are with each other.
        CacheStats(
            totalCount = totalCount,
            expiredCount = expiredCount,
            validCount = totalCount - expiredCount
        )
    }

    /**
     * 缓存统计信息
     */
    data class CacheStats(
        val totalCount: Int,
        val expiredCount: Int,
        val validCount: Int
    )
}
